/*
 * A full-screen popup where the user chooses the options for a new game and starts it. The
 * constructor binds each control to the shared UserSettings object loaded from BeanStoreManager:
 * bet index, speed, prizes, short or long mode, and player count. Invitations come either from the
 * pick dialog or from the single user the popup was opened for. The play button dismisses the
 * popup, shows the search spinner on the host activity, and sends the game creation through
 * LotoGameConnector. showAtLocation then sets the height of the player-count chooser from its
 * measured width.
 */
package com.lorlemex.loto.ui.controls;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.ui.UiTools;
import com.lorlemex.loto.ui.dialog.InvitePickDialog;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.util.beans.internal.PickProfile;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.ToastablePopupWindow;
import config.AppConstants;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NewgamePopupWindow extends ToastablePopupWindow {

    private String LOG = getClass().getSimpleName();
    UserProfile userProfile;
    UserSettings userSettings;
    RadioGroup playersCountChooser;
    CheckBox privateGame;

    /**
     * The bet amounts, indexed both by userSettings.bet and by seek bar progress; setupBetChooser
     * keeps the bar's max within the last index.
     */
    public static long[] betCodes = NewGameScreenActivity.BET_VALUES;
    /**
     * Replaced as a whole by the dialog's selection, and read only when pickedDialogOpened is
     * true.
     */
    private ArrayList<PickProfile> usersToInvitePicked = new ArrayList<>();

    /**
     * Set as soon as the invite dialog is opened, even if the user then picks nobody. From then
     * on, the play button sends the dialog's selection, which may be empty, instead of
     * userToInvite.
     */
    private boolean pickedDialogOpened = false;

    private SeekBar seekBar;


    public NewgamePopupWindow(final Activity context, final BaseUserProfile userToInvite) {
        super(context);
        userProfile = BeanStoreManager.getUserProfile();
        userSettings = BeanStoreManager.getUserSettings();
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_newgame, null);
        popupView.setBackgroundResource(R.color.popupDropLight);
        setContentView(popupView);
        setOutsideTouchable(true);
        // A tap on the dimmed area around the content closes the popup.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupView.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks on the content so they don't dismiss the popup
            }
        });

        ((TextView) popupView.findViewById(R.id.currency1TextView)).setText(UiTools.formatNumber(userProfile.currency1));
        ((TextView) popupView.findViewById(R.id.currency2TextView)).setText(UiTools.formatNumber(userProfile.currency2));

        final String betLabel = popupView.getContext().getString(R.string.new_game_screen_bet);
        final TextView seekBarValue = (TextView) popupView.findViewById(R.id.new_game_screen_bet);
        // Shows the saved bet before setupBetChooser runs. If the saved index is above the
        // affordable max, the clamped setProgress call fires onProgressChanged, which rewrites
        // this label.
        seekBarValue.setText(betLabel + " " + betCodes[userSettings.bet]);
        seekBar = (SeekBar) popupView.findViewById(R.id.betSeekBar);

        seekBar.incrementProgressBy(1);

        // Each change updates the label and userSettings.bet in memory and plays a sound. The new
        // bet reaches storage only when putUserSettings is next called, and the speed and
        // player-count listeners both make that call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText(betLabel + " " + betCodes[progress]);
                userSettings.bet = progress;
                soundNotification(R.raw.sound_button);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Must run after seekBar is found and its listener is attached, so that clamping the
        // progress also updates the label and the saved index.
        setupBetChooser();


        Spinner speed_spinner = (Spinner) popupView.findViewById(R.id.newGameScreenSpeedSpinner);
        ArrayList<String> lista = new ArrayList<String>(Arrays.asList( context.getResources().getStringArray(R.array.game_speed_variants)));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.speed_spinner_item, lista);
        speed_spinner.setAdapter(adapter);
        final String[] speedLabels = context.getResources().getStringArray(R.array.game_speed_variants);
        // Maps each label to the speed value that is sent with the game. It is keyed by label text
        // because onItemSelected reads the label back from the adapter. For example, picking the
        // second label stores 5000 in userSettings.speed. The string array needs at least four
        // entries.
        final HashMap<String, Integer> speedValues = new HashMap<>();
        speedValues.put(speedLabels[0], 7500);
        speedValues.put(speedLabels[1], 5000);
        speedValues.put(speedLabels[2], 3500);
        speedValues.put(speedLabels[3], 2300);

        Log.w(LOG, "getSpeedSelection " + userSettings.speed + " " + AppConstants.getSpeedIndex(userSettings.speed) + " " + adapter.getCount());

        speed_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                userSettings.speed = speedValues.get(adapter.getItem(i));
                BeanStoreManager.putUserSettings(userSettings);
                Log.w(LOG, "onItemSelected " + adapter.getItem(i) + " " + userSettings.speed);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Called after the listener is attached, so the listener is in place when the spinner
        // reports the restored position for the saved speed.
        speed_spinner.setSelection(AppConstants.getSpeedIndex(userSettings.speed));

        ToggleButton sw = (ToggleButton) popupView.findViewById(R.id.newgameScreenFragment_switchprizes);
        sw.setChecked(userSettings.prizes);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                userSettings.prizes = isChecked;
                soundNotification(R.raw.sound_button);
            }
        });

        ToggleButton mGameModeSwitch = (ToggleButton) popupView.findViewById(R.id.newgameScreenFragment_GameModeCheckbox);
        // Any mode other than "short", null included, starts the switch unchecked; the switch
        // writes back only "short" or "long".
        boolean checked = "short".equals(userSettings.mode);
        mGameModeSwitch.setChecked(checked);
        mGameModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                userSettings.mode = isChecked ? "short" : "long";
                soundNotification(R.raw.sound_button);
            }
        });

        popupView.findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG, "bet: " + betCodes[userSettings.bet] + ", fast: " + userSettings.speed + ", prizes: " + userSettings.prizes);
                soundNotification(R.raw.sound_button);
                dismiss();
                // Either of the older screens hosts it: the chat's MergedFragmentsScreen or a ProActivity.
                if (context instanceof FragmentsProActivity)
                    ((FragmentsProActivity) context).showRotatingPopup(R.string.search_game);
                else
                    ((ProActivity) context).showRotatingPopup(R.string.search_game);
                // Once the pick dialog has been opened, its selection is sent; otherwise the
                // single user the popup was opened for is sent. Both calls pass the current
                // userSettings values, and betCodes[userSettings.bet] turns the index into the bet
                // amount.
                if (pickedDialogOpened) {
                    // toArray fills the presized BaseUserProfile array that the connector takes
                    // with the picked profiles.
                    BaseUserProfile[] toInv = new BaseUserProfile[usersToInvitePicked.size()];
                    usersToInvitePicked.toArray(toInv);
                    LotoGameConnector.getDefault().sendGameCreate(userSettings.speed, userSettings.prizes, betCodes[userSettings.bet],
                            "short".equals(userSettings.mode), privateGame.isChecked(), userSettings.users, toInv);
                } else {
                    LotoGameConnector.getDefault().sendGameCreate(userSettings.speed, userSettings.prizes, betCodes[userSettings.bet],
                            "short".equals(userSettings.mode), privateGame.isChecked(), userSettings.users, new BaseUserProfile[]{ userToInvite});
                }
            }
        });

        // Marks the invited user in the shared ApplicationWrapper list, so the pick dialog
        // receives that user already picked. The loop stops at the first matching id, and the mark
        // stays on the shared list after this popup closes.
        for (PickProfile pickProfile : ApplicationWrapper.usersForPickForGame) {
            if (userToInvite.id == pickProfile.id) {
                pickProfile.picked = true;
                break;
            }
        }
        popupView.findViewById(R.id.buttonInviteToGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
                // The dialog gets the shared list and the chosen player count, and its callback
                // replaces usersToInvitePicked.
                new InvitePickDialog(context, ApplicationWrapper.usersForPickForGame, userSettings.users) {
                    @Override
                    public void onUsersSelected(ArrayList<PickProfile> usersSelected) {
                        Log.i(LOG, "usersSelected " + usersSelected.size());
                        usersToInvitePicked = usersSelected;
                    }
                }.show();
                pickedDialogOpened = true;
            }
        });

        playersCountChooser = (RadioGroup) popupView.findViewById(R.id.rgPlayers);
        // The saved count is checked before the listener is attached, so restoring it neither
        // plays a sound nor saves the settings.
        playersCountChooser.check(UiTools.playersCount2RadioButtonId(userSettings.users));
        playersCountChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                soundNotification(R.raw.sound_barrel);
                // A change to the player count is saved at once. This save writes the whole
                // settings object, so any pending bet, prizes or mode change is saved with it.
                userSettings.users = UiTools.radioButtonId2PlayersCount(checkedId);
                BeanStoreManager.putUserSettings(userSettings);
            }
        });

        // Found last in the constructor; the play button reads it only on a click, which always
        // comes after construction.
        privateGame = (CheckBox) popupView.findViewById(R.id.optionPrivateCheckBox);

    }

    /**
     * The max is the last bet the user can afford (0 if none). Example: codes {100, 500, 1000} with
     * 600 currency1 give max 1; if every code is affordable, max is the last index.
     */
    private void setupBetChooser() {
        int maxPossibleBetCodePosition = betCodes.length - 1;
        for (int i = 0; i < betCodes.length; ++i) {
            if (betCodes[i] > userProfile.currency1) {
                // Math.max keeps the max at 0 even when the very first code already costs more
                // than the balance.
                maxPossibleBetCodePosition = Math.max(i - 1, 0);
                break;
            }
        }
        seekBar.setMax(maxPossibleBetCodePosition);
        // Keeps the saved bet when the user can afford it, and clamps it otherwise; for example, a
        // saved index of 2 with max 1 shows position 1.
        seekBar.setProgress(userSettings.bet <= maxPossibleBetCodePosition ? userSettings.bet : maxPossibleBetCodePosition);

    }

    @Override
    public void showAtLocation(@NonNull View parent, int gravity, int x, int y) {
        setAnimationStyle(R.style.WindowAnimation);

        // The popup is shown first because the chooser has a width only after layout.
        super.showAtLocation(parent, gravity, x, y);
        //resize the playersCountChooser
        playersCountChooser.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) playersCountChooser.getLayoutParams();
                // The height is 0.51 of a quarter of the width; for example, a width of 800 px
                // gives (int)(800 * 0.51 / 4) = 102.
                layout.height = (int) (playersCountChooser.getWidth() * 0.51f / 4);
                playersCountChooser.setLayoutParams(layout);
                // Removed after the first pass, because setLayoutParams triggers another layout
                // that would call this listener again.
                playersCountChooser.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
