/*
 * Full-screen popup where the player sets up a new game room (bet, speed, prizes, mode, player
 * count, private flag and invitees) and then asks the GameClient singleton to create it. The
 * constructor reads the profile and settings from UserSession and sets each control from those
 * settings. Each control's listener writes its choice back into the shared userSettings object,
 * and some of them also save it through UserSession.saveSettings. The Play button reads
 * userSettings, the private check box and the selected ids only when it is tapped, so the order of
 * wiring affects only the controls' starting values.
 */
package app.ui.popup;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialogs.InvitePickDialog;

import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.shawnlin.numberpicker.NumberPicker;

import app.ui.BaseGameActivity;
import app.ui.UiUtils;
import app.user.UserSession;
import net.garrobex.GameClient;
import config.AppConstants;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NewGamePopup extends PopupWindow {


    /**
     * Bet amounts are indexed by userSettings.bet and by seek-bar progress. updateBetSeekBarRange
     * keeps the bar's max inside this array.
     */
    private static long betValues[] = NewGameScreenActivity.BET_VALUES;
    private String tag = NewGamePopup.class.getSimpleName();
    private UserProfile profile;
    private UserSettings userSettings;
    private CheckBox privateCheckBox;
    /**
     * Starts with the playerId passed in. The picker dialog's result replaces the whole set, and
     * Play sends it only when an invite was requested.
     */
    private Set<Long> selectedPlayerIds = new HashSet<>();
    private SeekBar betSeekBar;
    /**
     * Set when the invite button is tapped and never cleared. Once set, Play sends
     * selectedPlayerIds instead of only playerId.
     */
    private boolean inviteRequested = false;

    public NewGamePopup(final BaseGameActivity context,  final long playerId,
                        final String fromChat, final ArrayList<BaseUserProfile> users) {
        super(context);
        profile = UserSession.readProfile();
        userSettings = UserSession.readSettings();
        // A stored player count of 0 becomes 5 here, but the range check further down can still
        // change it; for example, with maxPlayers 4 the 5 becomes 3.
        if (userSettings.users == 0) {
            userSettings.users = 5;
        }

        Log.w(tag, "userSettings " + userSettings.users);
        selectedPlayerIds.add(playerId);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        setFocusable(true);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.popup_newgame, null);
        setContentView(layoutView);
        setOutsideTouchable(true);

        // The root fills the screen around the content panel, so a tap outside the panel dismisses
        // the popup.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        // The empty listener makes the content panel consume its own taps, so they never reach the
        // root's dismiss listener.
        layoutView.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });



        ((TextView) layoutView.findViewById(R.id.currency1TextView)).setText(UiUtils.formatScaled(profile.currency1));
        ((TextView) layoutView.findViewById(R.id.currency2TextView)).setText(UiUtils.formatScaled(profile.currency2));
        final String betLabel = layoutView.getContext().getString(R.string.new_game_screen_bet);
        final TextView betText = (TextView) layoutView.findViewById(R.id.new_game_screen_bet);
        // The label shows the saved index here and is set again after updateBetSeekBarRange,
        // because that call may lower the index.
        betText.setText(betLabel + " " + betValues[userSettings.bet]);
        betSeekBar = (SeekBar) layoutView.findViewById(R.id.betSeekBar);
        betSeekBar.incrementProgressBy(0x01);
        betSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label and userSettings.bet. The setProgress calls in
                // updateBetSeekBarRange arrive with fromUser false and are ignored. Progress never
                // exceeds the bar's max, so it stays a valid betValues index.
                if (fromUser) {
                    betText.setText(betLabel + " " + betValues[progress]);
                    userSettings.bet = progress;
                    context.playSound(R.raw.sound_button);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateBetSeekBarRange();
        betText.setText(betLabel + " " + betValues[userSettings.bet]);

        Spinner speedSpinner = (Spinner) layoutView.findViewById(R.id.newGameScreenSpeedSpinner);
        String[] stringArray = context.getResources()
                .getStringArray(R.array.game_speed_variants);
        ArrayList<String> speedVariants = new ArrayList<>(Arrays.asList(stringArray));
        final ArrayAdapter<String> speedAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, speedVariants);
        speedSpinner.setAdapter(speedAdapter);
        final String[] speedOut = context.getResources()
                .getStringArray(R.array.game_speed_variants);
        // Keys are the displayed resource strings themselves. The array therefore needs at least
        // four entries, and two equal labels would share one map entry.
        final Map<String, Integer> speedMap = new HashMap<>();
        speedMap.put(speedOut[0], 7500);
        speedMap.put(speedOut[1], 5000);
        speedMap.put(speedOut[2], 3500);
        speedMap.put(speedOut[3], 2300);
        Log.w(tag, "getSpeedSelection " + userSettings.speed + " " + AppConstants.getSpeedIndex(userSettings.speed) + " " +speedAdapter.getCount());
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The adapter holds the same strings as the map keys, so each position resolves to
                // a stored speed, and the settings are saved at once.
                userSettings.speed = speedMap.get(speedAdapter.getItem(pos));
                UserSession.saveSettings(userSettings);
                Log.w(tag, "onItemSelected " + speedAdapter.getItem(pos) + " " + userSettings.speed);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The selection is set after the listener is attached, so this starting selection can also
        // reach onItemSelected and save the settings.
        speedSpinner.setSelection(AppConstants.getSpeedIndex(userSettings.speed));

        ToggleButton toggleButton = (ToggleButton) layoutView.findViewById(R.id.newgameScreenFragment_switchprizes);

        // The toggle changes userSettings.prizes only in memory; Play reads the value when it is
        // tapped.
        toggleButton.setChecked(userSettings.prizes);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        userSettings.prizes = isChecked;
                context.playSound(R.raw.sound_button);
            }
        });

        Spinner gameModeSpinner = (Spinner) layoutView.findViewById(R.id.newGameScreenGameModeSpinner);
        final String modeOut[] = context.getResources()
                .getStringArray(R.array.game_mode_variants);
        final ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context, R.layout.spinner_item,
                new ArrayList<>(Arrays.asList(modeOut)));
        gameModeSpinner.setAdapter(modeAdapter);
        // Maps each mode label to the string stored in userSettings.mode, which Play passes to
        // createRoom.
        final Map<String, String> modeMap = new HashMap<>();
        modeMap.put(modeOut[0], "long");
        modeMap.put(modeOut[1], "short");
        modeMap.put(modeOut[2], "3for3");
        // Set before the listener is attached.
        gameModeSpinner.setSelection(AppConstants.getModeIndex(userSettings.mode));
        gameModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                String string = modeMap.get(modeAdapter.getItem(pos));
                // Returning when the mode is unchanged skips the save when the spinner reports the
                // stored mode again.
                if (string.equals(userSettings.mode)) {
                    return;
                }
                userSettings.mode = string;
                UserSession.saveSettings(userSettings);
                Log.w(tag, "onItemSelected " + modeAdapter.getItem(pos) + " " + userSettings.mode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });




        layoutView.findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i(tag, "bet: " + betValues[userSettings.bet] + ", fast: " + userSettings.speed + ", prizes: " + userSettings.prizes);

                context.playSound(R.raw.sound_button);

                // The popup closes and the search dialog appears before createRoom is called.
                dismiss();

                context.showInfoDialog(R.string.search_game);

                if (inviteRequested) {
                    // Copies the Long set into a primitive array, in the HashSet's iteration
                    // order, which is not defined.
                    long[] userIds = new long[selectedPlayerIds.size()];
                    int i = 0;
                    for (Long id : selectedPlayerIds)  {
                        userIds[i] = id;
                        i++;
                    }
                    GameClient.getInstance().createRoom(
                            userSettings.speed,
                            userSettings.prizes,
                            betValues[userSettings.bet],
                            userSettings.mode,
                            privateCheckBox.isChecked(),
                            userSettings.users,
                            userIds,
                            fromChat);
                } else {
                    // Without an invite request, only the playerId given to the constructor is
                    // sent as the player list.
                    GameClient.getInstance().createRoom(
                            userSettings.speed,
                            userSettings.prizes,
                            betValues[userSettings.bet],
                            userSettings.mode,
                            privateCheckBox.isChecked(),
                            userSettings.users,
                            new long[]{playerId},
                            fromChat);
                }

            }
        });

        layoutView.findViewById(R.id.buttonInviteToGame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                context.playSound(R.raw.sound_button);

                // The dialog gets one less than the current player count, e.g. 4 when users is 5,
                // along with the current selection. onPicked then swaps in the set it returns.
                final InvitePickDialog dialog = new InvitePickDialog(context, users,
                        userSettings.users - 1,
                        selectedPlayerIds) {

                    @Override
                    public void onPicked(Set<Long> usersSelected) {
                        Log.i(tag, "usersSelected " + usersSelected.size());
                        selectedPlayerIds = usersSelected;
                    }
                };

                dialog.show();

                // Set even when the dialog closes without a pick, so Play then sends
                // selectedPlayerIds as they stand, which by default still hold playerId.
                inviteRequested = true;
            }
        });

        int maxPlayers = CurrentGameBean.getInstance().getMaxPlayersInGame();
        // A saved count outside 2..maxPlayers falls back to 3, so the picker starts inside its
        // range.
        if (userSettings.users < 2 || userSettings.users > maxPlayers) {
            userSettings.users = 3;
        }
        int defPlayersCount = userSettings.users;
        defPlayersCount = Math.min(defPlayersCount, maxPlayers);
        NumberPicker picker =
                (NumberPicker) layoutView.findViewById(R.id.playersCountPicker);
        // The value is set before the min and max; the range check above has already placed it
        // within 2..maxPlayers.
        picker.setValue(defPlayersCount);
        picker.setMinValue(2);
        picker.setMaxValue(maxPlayers);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                context.playSound(R.raw.sound_barrel);
                // Only real changes are written and saved, so the count carries over to the next
                // popup.
                if (newVal != oldVal) {
                    userSettings.users = newVal;
                    UserSession.saveSettings(userSettings);
                }
            }
        });

        // Assigned after Play's listener is created. Play reads it only when tapped, and by then
        // this assignment has run.
        privateCheckBox = (CheckBox) layoutView.findViewById(R.id.optionPrivateCheckBox);


        NumberPicker numberPicker =
                (NumberPicker) layoutView.findViewById(R.id.playersCountPicker);

        // Looks up the same playersCountPicker again and sets a listener that behaves the same as
        // the one above.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                context.playSound(R.raw.sound_barrel);
                if (newVal != oldVal) {
                    userSettings.users = newVal;
                    UserSession.saveSettings(userSettings);
                }
            }
        });

    }

    /**
     * Limits the bet seek bar by currency1: the max is the last index whose bet the balance
     * covers (0 if none does). E.g. bets {10, 50, 100} with balance 60 give max 1.
     */
    private void updateBetSeekBarRange() {
        int maxBet = betValues.length - 1;
        for (int i = 0; i < betValues.length; i++) {
            // The loop breaks at the first bet above currency1. If no bet exceeds the balance,
            // maxBet stays the last index. If the first bet already does, i - 1 is -1 and Math.max
            // turns it into 0.
            if (betValues[i] > profile.currency1) {
                maxBet = Math.max(i - 1, 0);
                break;
            }
        }

        betSeekBar.setMax(maxBet);

        // A saved bet above the allowed range is shown at the max, and userSettings.bet is
        // lowered with it, so Play sends the bet the bar shows.
        if (userSettings.bet <= maxBet) {
            betSeekBar.setProgress(userSettings.bet);
        } else {
            betSeekBar.setProgress(maxBet);
        }
        userSettings.bet = betSeekBar.getProgress();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The animation style is set before each show so it applies to the window being opened.
        setAnimationStyle(R.style.WindowAnimation);
        super.showAtLocation(parent, gravity, x, y);
    }
}
