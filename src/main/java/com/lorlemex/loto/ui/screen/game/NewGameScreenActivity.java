/*
 * Lets the player set up a new game (bet, speed, mode, prizes, player count, private flag, sound
 * and music), then asks the inherited client to create a room with those choices. onCreate loads
 * one UserSettings object from UserSession and wires each widget to write its choice back into
 * that object, mostly saving it at once; the bet is kept as an index into BET_VALUES rather than
 * as an amount. onResume reloads the profile, clamps the bet index to what the balance allows and
 * sizes the player picker. It also shows either the rating dialog or the raised-bet-limit message,
 * never both, plus tooltips. When the current game is in state 2 it jumps to GameActivity instead.
 */
package com.lorlemex.loto.ui.screen.game;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialogs.DialogHelper;
import app.dialogs.MessageDialog;
import app.ui.UiUtils;
import app.user.UserSession;
import com.lorlemex.android.tooltip.Tooltip;
import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.social.ChatActivity;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.shawnlin.numberpicker.NumberPicker;

import config.AppConstants;
import com.lorlemex.loto.util.HowTosUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import model.DataRecord;
import com.lorlemex.ui.SoundManager;

public class NewGameScreenActivity extends BaseScreenActivity
{
//***************** Members *****************
    private SeekBar betSeekBar;
    /**
     * Bet amounts in ascending order. The seek bar's progress and userSettings.bet are indexes
     * into this array, and findMaxAffordableBetIndex stops at the first amount not below the
     * balance, so it relies on this order.
     */
    public static long[] BET_VALUES = new long[]{100, 200, 500, 1000, 2000, 5000, 10000, 50000, 100000, 250000,
            500000, 1_000_000, 5_000_000, 10_000_000, 25_000_000, 50_000_000, 100_000_000, 500_000_000, 1_000_000_000};
    Button soundButton;
    /**
     * Shared by all the listeners below; each one edits this object, and most save it through
     * UserSession right away.
     */
    UserSettings userSettings;
    Button chatButton;
    NumberPicker playersCountPicker;
    CheckBox privateGameCheckBox;
//**************** Member functions *************************
    private void setSoundEnabled(boolean state)
    {
        // The icon shows the new state, while the stored flag holds its inverse: muted means not
        // enabled.
        soundButton.setBackgroundResource(state ? R.drawable.icon_sound : R.drawable.icon_mute);
        UserSession.setSoundMuted(state == false);
        SoundManager.getInstance().setSoundOn(state);
    }

    /**
     * Walks BET_VALUES from the start and returns the index of the last bet before the first one
     * that is not below currency1. With 600 coins, 100, 200 and 500 are smaller and 1000 stops the
     * loop, giving 2. With exactly 500 coins the loop stops at index 2 and returns 1. A balance of
     * 100 or less gives 0, and a balance above every value gives the last index.
     */
    private int findMaxAffordableBetIndex(UserProfile userProfile)
    {
        int result = 0;
        for (int i=0; i<BET_VALUES.length; ++i)
        {
            if (userProfile.currency1 <= BET_VALUES[i])
                break;
            result = i;
        }
        return result;
    }

    /**
     * Shows both balances through UiUtils.formatScaled; called from onResume and whenever the base
     * class reports a new profile.
     */
    private void updateCurrencyViews(final UserProfile userProfile)
    {
        TextView currencyView = (TextView) findViewById(R.id.currency1TextView);
        currencyView.setText(UiUtils.formatScaled(userProfile.currency1));

        currencyView = (TextView) findViewById(R.id.currency2TextView);
        currencyView.setText(UiUtils.formatScaled(userProfile.currency2));
    }

    /**
     * Reloads the profile into the inherited userProfile field, so later reads in onResume and the
     * click listeners see the fresh balance, then limits the bar to the affordable indexes. For
     * 600 coins and a saved bet index of 5, the bar gets max 2 and progress 2, and
     * userSettings.bet becomes 2 in memory; nothing is saved here.
     */
    private void updateBetSeekBar() {
        userProfile = UserSession.readProfile();
        if (betSeekBar == null)
            betSeekBar = (SeekBar) findViewById(R.id.new_game_screen_seekBar);
        int seekBarIndexToSet=findMaxAffordableBetIndex(userProfile);
        Log.e(tag, "seekbar == null > " + (betSeekBar == null));
        try {
            betSeekBar.setMax(seekBarIndexToSet);
            // the saved bet may be higher than the player can afford now
            int currBetIndex = userSettings.bet;
            betSeekBar.setProgress(currBetIndex <= seekBarIndexToSet ? currBetIndex : seekBarIndexToSet);
            // clamped with the bar, so onResume and the play button read the bet the bar shows
            userSettings.bet = betSeekBar.getProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(tag, "betSeekbar " + betSeekBar.getProgress() + " from settings " + userSettings.bet);
    }

    /**
     * Only the balance texts are refreshed; the bet bar keeps its limit until the next onResume.
     */
    @Override
    protected void onProfileUpdated(final UserProfile up)
    {
        updateCurrencyViews(up);
    }

//********************** Lifecycle functions ***********************

    @Override
    public void onBackPressed()
    {
        // After the default back handling, StartActivity is opened explicitly.
        super.onBackPressed();
        openScreen(StartActivity.class);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgamescreen);

        betSeekBar = (SeekBar) findViewById(R.id.new_game_screen_seekBar);
        userSettings = UserSession.readSettings();

        betSeekBar.incrementProgressBy(1);

        findViewById(R.id.buttonAddCoins).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playSound(R.raw.sound_barrel);
                openScreen(BillingScreen.class);
            }
        });

        chatButton = (Button) findViewById(R.id.buttonChat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                // Chat stays locked until the profile counts at least three games; userProfile
                // here is the field reloaded in onResume by updateBetSeekBar.
                if (userProfile.games_all >= 3)
                    openScreen(ChatActivity.class);
                else
                    new MessageDialog(NewGameScreenActivity.this, R.string.chat_will_be_enabled_after_few_games).show();
            }
        });
        betSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags update the label and the bet index, so the setProgress calls in
                // updateBetSeekBar do not pass through here. The index is saved only when the drag
                // ends, in onStopTrackingTouch.
                if (fromUser == true)
                {
                    TextView betTextView = (TextView) findViewById(R.id.new_game_screen_bet);
                    String betString = getString(R.string.new_game_screen_bet) + " " + BET_VALUES[progress];
                    betTextView.setText(betString);
                    NewGameScreenActivity.this.userSettings.bet = progress;
                    playSound(R.raw.sound_button);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UserSession.saveSettings(NewGameScreenActivity.this.userSettings);
                Log.i(tag, "put userSettings.bet=" + NewGameScreenActivity.this.userSettings.bet);
            }
        });


        final Spinner speed_spinner = (Spinner) findViewById(R.id.newGameScreenSpeedSpinner);

        List<String> speed_list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.game_speed_variants)));
        final ArrayAdapter<String> speedAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, speed_list);

        speed_spinner.setAdapter(speedAdapter);

        String[] speedArray = getResources().getStringArray(R.array.game_speed_variants);
        // Maps each spinner label to its speed value, so the chosen item is looked up by its text;
        // the labels must be distinct for each one to keep its own value.
        final HashMap<String, Integer> speedByName = new HashMap<String, Integer>();
        // The values are stored as userSettings.speed and passed to createRoom.
        // AppConstants.getSpeedIndex must map them back to the same spinner positions.
        speedByName.put(speedArray[0], 7500);
        speedByName.put(speedArray[1], 5000);
        speedByName.put(speedArray[2], 3500);
        speedByName.put(speedArray[3], 2300);

        speed_spinner.setSelection(AppConstants.getSpeedIndex(userSettings.speed));

        speed_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId)
            {
                // Unlike the mode spinner, there is no same-value check, so every selection
                // callback writes and saves the speed, even when it is unchanged.
                userSettings.speed = speedByName.get(speedAdapter.getItem(selectedItemPosition));
                UserSession.saveSettings(userSettings);

                Log.w(tag, "onItemSelected " + speedAdapter.getItem(selectedItemPosition) + " " + userSettings.speed);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

//--- game mode spinner
        final Spinner gamemode_spinner = (Spinner) findViewById(R.id.newGameScreenGameModeSpinner);

        String[] gameModeArray = getResources().getStringArray(R.array.game_mode_variants);
        List<String> game_mode_list = new ArrayList<String>(Arrays.asList(gameModeArray));
        final ArrayAdapter<String> gameModeAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, game_mode_list);

        gamemode_spinner.setAdapter(gameModeAdapter);

        // Mode keys later sent to createRoom; AppConstants.getModeIndex has to map them back to
        // these spinner positions.
        final HashMap<String, String> modeByName = new HashMap<String, String>();
        modeByName.put(gameModeArray[0], "long");
        modeByName.put(gameModeArray[1], "short");
        modeByName.put(gameModeArray[2], "3for3");
        gamemode_spinner.setSelection(AppConstants.getModeIndex(userSettings.mode));

        gamemode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId)
            {
                String newMode = modeByName.get(gameModeAdapter.getItem(selectedItemPosition));
                // Reselecting the saved mode, as when the spinner reports its restored position,
                // returns here, so nothing is saved and no tooltip appears.
                if (newMode.equals(userSettings.mode)) return;
                userSettings.mode = newMode;

                UserSession.saveSettings(userSettings);

                Log.w(tag, "onItemSelected " + speedAdapter.getItem(selectedItemPosition) + " " + userSettings.mode);
                if (userSettings.mode == null)
                    userSettings.mode = "long";
                // "short" and "long" get their own tooltips; any other key, which here means
                // "3for3", falls to the default one.
                switch (userSettings.mode)
                {
                    case "short":
                        HowTosUtility.show(NewGameScreenActivity.this, R.string.how_to_gamemode_short, R.id.newGameScreenGameModeSpinner, Tooltip.Gravity.BOTTOM);
                        break;
                    case "long":
                        HowTosUtility.show(NewGameScreenActivity.this, R.string.how_to_gamemode_long, R.id.newGameScreenGameModeSpinner, Tooltip.Gravity.BOTTOM);
                        break;
                    default:
                        HowTosUtility.show(NewGameScreenActivity.this, R.string.how_to_gamemode_3for3, R.id.newGameScreenGameModeSpinner, Tooltip.Gravity.BOTTOM);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        ToggleButton prizesSwitch = (ToggleButton) findViewById(R.id.newgameScreenFragment_switchprizes);
        // The saved value is applied before the listener is attached, so restoring it neither
        // saves nor plays a sound.
        prizesSwitch.setChecked(userSettings.prizes);
        prizesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                userSettings.prizes = isChecked;
                UserSession.saveSettings(userSettings);
                playSound(R.raw.sound_button);
            }
        });

        // Sound
        soundButton = (Button) findViewById(R.id.buttonSound);
        // The button starts from the saved mute flag, inverted into an enabled state.
        setSoundEnabled(UserSession.isSoundMuted() == false);
        soundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current muted flag is the new enabled state, so each click flips sound:
                // muted becomes enabled and the other way round. The click sound plays before the
                // change takes effect.
                boolean newState = UserSession.isSoundMuted();
                playSound(R.raw.sound_barrel);
                setSoundEnabled(newState == true);
            }
        });

        // Music
        Button button = (Button) findViewById(R.id.buttonMusic);
        boolean isMusicOn = UserSession.isMusicOn();
        button.setBackgroundResource(isMusicOn ? R.drawable.icon_music_on : R.drawable.icon_music_off);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the saved music flag, then updates the icon, the stored flag and
                // SoundManager in turn and shows a toast.
                boolean newState = !UserSession.isMusicOn();
                playSound(R.raw.sound_barrel);
                button.setBackgroundResource(newState ? R.drawable.icon_music_on : R.drawable.icon_music_off);
                UserSession.setMusicOn(newState);
                SoundManager.getInstance().setMusicOn(newState);
                toastResource(R.string.music_enabled_while_playing);
            }
        });


        findViewById(R.id.newgameScreenFragment_playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_barrel);
                // The bet is refused only when the balance is strictly below the chosen amount, so
                // a balance equal to the bet passes here.
                if (userProfile.currency1 < BET_VALUES[userSettings.bet])
                {
                    new MessageDialog(NewGameScreenActivity.this, R.string.not_enough_points).show();
                    return;
                }
                showInfoDialog(R.string.search_game);
                // Sends the saved speed, prizes flag, bet amount, mode and player count, plus the
                // checkbox's current state; the private flag is read from the widget and is not
                // part of the saved settings.
                client.createRoom(userSettings.speed, userSettings.prizes, BET_VALUES[userSettings.bet], userSettings.mode, privateGameCheckBox.isChecked(), userSettings.users, null, null);
            }
        });

        playersCountPicker = (NumberPicker) findViewById(R.id.playersCountPicker);
        playersCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                playSound(R.raw.sound_barrel);
                if (newVal != oldVal) {                                 // Avoiding assignment identical values
                    NewGameScreenActivity.this.userSettings.users = newVal;
                    UserSession.saveSettings(NewGameScreenActivity.this.userSettings);
                }
            }
        });

        // The private flag is not stored; each toggle just plays a sound and repeats the how-to
        // tooltip.
        privateGameCheckBox = (CheckBox) findViewById(R.id.optionPrivateCheckBox);
        privateGameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playSound(R.raw.sound_barrel);
                HowTosUtility.show(NewGameScreenActivity.this, R.string.how_to_private_game, privateGameCheckBox, Tooltip.Gravity.BOTTOM);
            }
        });

        if (checkPlayServices())
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The token is uploaded only while the "fcm_synced" preference is false, and only when
            // checkPlayServices passes.
            boolean isSynced = sp.getBoolean("fcm_synced", false);
            if (!isSynced)
                uploadFcmToken();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if (currentGame.state == 2)         // in state 2 go straight to the game screen
        {
            openScreen(GameActivity.class);
            return;
        }

        // The gift comes from the launching intent's "gift" extra and is shown with a sound when
        // present.
        DataRecord dailyGift = (DataRecord) getIntent().getSerializableExtra("gift");
        if (dailyGift != null)
        {
            playSound(R.raw.sound_got_it);
            DialogHelper.showGift(this, dailyGift);
        }

        // Must run before the bet label and the currency views: it reloads userProfile and clamps
        // userSettings.bet, and the label below indexes BET_VALUES with that clamped value.
        updateBetSeekBar();
        TextView betTextView = (TextView) findViewById(R.id.new_game_screen_bet);
        String betString = getString(R.string.new_game_screen_bet) + " " + BET_VALUES[userSettings.bet];
        betTextView.setText(betString);

        updateCurrencyViews(userProfile);

        {
            int maxPlayersInGame = currentGame.getMaxPlayersInGame();

            // Saved counts outside 2..max fall back to 3, then the min caps the result at max.
            // With max 4, a saved 6 becomes 3; with max 2, the fallback 3 is capped to 2.
            if (userSettings.users < 2 || userSettings.users>maxPlayersInGame)
                userSettings.users = 3;
            int playersCount = Math.min(userSettings.users, maxPlayersInGame);

            playersCountPicker.setValue(playersCount);
            playersCountPicker.setMinValue(2);
            playersCountPicker.setMaxValue(maxPlayersInGame);
        }

        // 100 is the smallest bet, so at or below it the coin tooltip points at the add-coins
        // button; a separate tooltip appears when there are no gems.
        if (userProfile.currency1 <= 100)
            HowTosUtility.show(this, R.string.you_dont_have_coins, R.id.buttonAddCoins, Tooltip.Gravity.BOTTOM);
        if (userProfile.currency2 <= 0)
            HowTosUtility.show(this, R.string.you_dont_have_gems, R.id.buttonAddCoins, Tooltip.Gravity.BOTTOM);

        if (!UserSession.isRated() && (UserSession.readWinCount() % 10 == 7))       // call rating every 10 game
        {
            // The rating dialog is posted with a 1000 ms delay on a Handler created on this
            // thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showRating(NewGameScreenActivity.this);
                }
            }, 1000);
        }
        else {      //check accidence break betlimit
            // Remembers the highest affordable bet seen so far, and only ever raises it here. With
            // 500 stored and 1500 coins, the current limit is 1000, so 1000 is stored and the
            // message shows it. A stored value of 0 or less gets the new limit written without a
            // message. As the else branch, this never runs on the same resume as the rating
            // dialog.
            long lastMaxBetLimitSaved=UserSession.readLong("gameplay:lastmaxbet");
            long currMaxBetLimit=BET_VALUES[findMaxAffordableBetIndex(userProfile)];
            Log.i(tag, "lastMaxBet " + lastMaxBetLimitSaved + " curMaxBet= " + currMaxBetLimit);
            if (currMaxBetLimit > lastMaxBetLimitSaved) {
                UserSession.writeLong("gameplay:lastmaxbet", currMaxBetLimit);
                if (lastMaxBetLimitSaved> 0)
                    new MessageDialog(this, getString(R.string.you_opened_bet).replace("$1", UiUtils.formatScaled(currMaxBetLimit))).show();
            }
        }


        // The private-game tooltip is shown once, then the flag is written so later resumes skip
        // to the gift hint.
        if (!UserSession.readBoolean("howto:privategame"))
        {
            HowTosUtility.show(this, R.string.how_to_private_game, privateGameCheckBox, Tooltip.Gravity.BOTTOM);
            UserSession.writeBoolean("howto:privategame", true);
        }
        else if (!CurrentGameBean.getInstance().daylyGiftAcquired && new Random().nextInt(10)<2)
        {
            // While the daily gift is not yet taken, nextInt(10) < 2 shows this hint on about two
            // resumes in ten.
            HowTosUtility.show(this, R.string.get_your_gift, R.id.buttonAddCoins, Tooltip.Gravity.BOTTOM);
        }
        // Clears the results kept on the shared game bean each time this screen resumes.
        currentGame.gameResults.clear();                    //окно результатов
    }
}
