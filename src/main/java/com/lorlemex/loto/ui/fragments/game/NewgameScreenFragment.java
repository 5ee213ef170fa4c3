/*
 * Builds the new-game setup screen, where the player picks a bet, speed, prize mode, game mode,
 * player count and a private flag, then asks for a match. Most choices are written at once into a
 * shared UserSettings bean and saved through BeanStoreManager. onCreateView resets the
 * current-game state, inflates the layout and wires the listeners. onResume reloads the profile,
 * caps the bet bar at the coin balance, refreshes the balances and shows hints and dialogs. Play
 * posts a ChooseGameCmd on EventBus, and UserProfile events from the bus keep the balance labels
 * current.
 */
package com.lorlemex.loto.ui.fragments.game;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.events.ChooseGameCmd;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.UiTools;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.util.HowTosUtility;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.SoundManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Fragment of screen for selecting parameters of new game
 */
public class NewgameScreenFragment extends EventBusObservableFragment {
    private String LOG = this.getClass().getSimpleName(); // Debug Tag
	RadioGroup playersCountChooser;
	UserProfile userProfile;
	UserSettings userSettings;
	private SeekBar seekBar;
	View rootView;
	CheckBox privateGame;
    Button chatButton;
    Button soundButton;

    /**
     * Speed values stored in userSettings.speed and sent in ChooseGameCmd; getSpeedSelection turns
     * them into spinner positions 0 to 2, slow first.
     */
    public static final int SPEED_FAST=2300;
    public static final int SPEED_MIDDLE=3500;
    public static final int SPEED_SLOW=5000;

    /**
     * The seek bar progress and userSettings.bet hold an index into this array, not an amount.
     * Values must stay ascending, because setupBetChooser stops at the first entry above the
     * balance and treats every earlier entry as affordable.
     */
    public static  long[] betCodes = {
            100,
            200,
            500,
            1000,
            2000,
            5000,
            10000,
            50000,
            100000,
            250000,
            500000,
            1000000,
            5000000,
            10000000,
            25000000,
            50000000,};

    /**
     * Resets the global CurrentGameBean and builds the new game settings screen
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the shared current-game state each time the view is built, so a new search starts
		// from an empty bean.
		CurrentGameBean.getInstance().clear();

		rootView = inflater.inflate(R.layout.activity_newgamescreen, container, false);
		seekBar = (SeekBar) rootView.findViewById(R.id.new_game_screen_seekBar);
		userSettings = BeanStoreManager.getUserSettings();
		seekBar.incrementProgressBy(1);
		// Runs before the seek bar listener is attached, so this first setProgress does not play a
		// sound or log; the later call in onResume runs with the listener in place.
		setupBetChooser();

		rootView.findViewById(R.id.buttonAddCoins).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                soundNotification(R.raw.sound_barrel);
				((FragmentsProActivity) getActivity()).switchScreen(BillingScreen.class);
			}
		});

        chatButton = (Button)rootView.findViewById(R.id.buttonChat);
        chatButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
               ((MergedFragmentsScreen) getActivity()).showChatFragment();
            }});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bean is saved only when a drag ends, while onProgressChanged updates it in
				// memory on every step.
				BeanStoreManager.putUserSettings(userSettings);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(
					SeekBar seekBar,  
					int progress, 
					boolean fromUser) {
				
				((TextView) rootView.findViewById(R.id.new_game_screen_bet)).setText(getString(R.string.new_game_screen_bet) + " " + betCodes[progress]);
				// Progress is a valid betCodes index because setupBetChooser never sets a max
				// above betCodes.length - 1.
				userSettings.bet = progress;
				Log.i(LOG, "saved " + userSettings.bet);
                soundNotification(R.raw.sound_button);
			}
		});

		Spinner speedSpinner = (Spinner)rootView.findViewById(R.id.newGameScreenSpeedSpinner);

        ArrayList<String> lista = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.game_speed_variants)));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.speed_spinner_item, lista);
        speedSpinner.setAdapter(adapter);

        // Position i of this array must be the same label as adapter item i. The map below assumes
        // at least three labels in slow, middle, fast order, matching getSpeedSelection.
        final String[] speedLabels=getResources().getStringArray(R.array.game_speed_variants);
        final HashMap<String,Integer> speedValues= new HashMap<String,Integer>();
        speedValues.put(speedLabels[0],SPEED_SLOW);
        speedValues.put(speedLabels[1], SPEED_MIDDLE);
        speedValues.put(speedLabels[2], SPEED_FAST);

        Log.w(LOG, "getSpeedSelection "+userSettings.speed+" "+getSpeedSelection(userSettings.speed)+" "+adapter.getCount());

        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The lookup goes through label text. For example, selecting position 1 gives
                // speedLabels[1], which maps to SPEED_MIDDLE (3500).
                userSettings.speed = speedValues.get(adapter.getItem(position));
                BeanStoreManager.putUserSettings(userSettings);
                Log.w(LOG, "onItemSelected "+adapter.getItem(position)+" "+userSettings.speed);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Restores the saved speed. For example, a stored 5000 selects position 0, the slow label.
        speedSpinner.setSelection(getSpeedSelection(userSettings.speed));


        ToggleButton prizesSwitch = (ToggleButton) rootView.findViewById(R.id.newgameScreenFragment_switchprizes);
        prizesSwitch.setChecked(userSettings.prizes);
        prizesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userSettings.prizes = isChecked;
                BeanStoreManager.putUserSettings(userSettings);
                soundNotification(R.raw.sound_button);
            }
        });

        soundButton = (Button) rootView.findViewById(R.id.buttonSound);
        // changeSoundButtonIcon also writes the disabled flag and the SoundManager state, so this
        // call puts all three in line with the stored value.
        changeSoundButtonIcon(!BeanStoreManager.isSoundDisabled());
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Toggles sound. If sound is on, soundAnabled is true and
                  // changeSoundButtonIcon(false) shows the mute icon and stores sound as disabled.
                  boolean soundAnabled=!BeanStoreManager.isSoundDisabled();
                  soundNotification(R.raw.sound_barrel);
                  changeSoundButtonIcon(!soundAnabled);
            }
        });



        ToggleButton checkBox = (ToggleButton) rootView.findViewById(R.id.newgameScreenFragment_GameModeCheckbox);
        // Mode is stored as the string "short" or "long"; any other stored value leaves the toggle
        // unchecked and counts as long on Play.
        checkBox.setChecked("short".equals(userSettings.mode));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userSettings.mode = b ? "short" : "long";
                BeanStoreManager.putUserSettings(userSettings);
                HowTosUtility.show(getActivity(), b ? R.string.how_to_gamemode_short : R.string.how_to_gamemode_long, R.id.newgameScreenFragment_GameModeCheckbox);
                soundNotification(R.raw.sound_button);
            }
        });

        View play = rootView.findViewById(R.id.newgameScreenFragment_playButton);
        play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Log.i(LOG, "bet: " + betCodes[userSettings.bet] +
                          ", fast: " + userSettings.speed +
                          ", prizes: " + userSettings.prizes);
				soundNotification(R.raw.sound_barrel);
				((MergedFragmentsScreen) getActivity()).showRotatingPopup(R.string.search_game);
				// Sends the bet amount, not the index. For example, bet index 3 sends 1000. The
				// private flag is read from the checkbox at click time, since it is never stored
				// in userSettings.
				EventBus.getDefault().post(new ChooseGameCmd(userSettings.speed, userSettings.prizes, betCodes[userSettings.bet], "short".equals(userSettings.mode), privateGame.isChecked(), userSettings.users));

			}
		});

		playersCountChooser = (RadioGroup) rootView.findViewById(R.id.rgPlayers);
        // Turns the stored player count into the matching radio button id; the listener below does
        // the reverse mapping.
        playersCountChooser.check(UiTools.playersCount2RadioButtonId(userSettings.users));
		playersCountChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                soundNotification(R.raw.sound_barrel);
                userSettings.users=UiTools.radioButtonId2PlayersCount(checkedId);
				BeanStoreManager.putUserSettings(userSettings);
			}
		});

		// The private flag is set before any click can reach Play. Its listener only plays a
		// sound, so the choice is lost when the view is rebuilt.
		privateGame = (CheckBox) rootView.findViewById(R.id.optionPrivateCheckBox);
		privateGame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundNotification(R.raw.sound_barrel);
			}
		});


		
		return rootView;
	}

    /**
     * Any value other than the three speed constants falls back to position 1, the middle speed.
     */
    public static int getSpeedSelection(int speedInMS){
        int position = 1;
        switch (speedInMS){
            case SPEED_FAST:
                position=2;
                break;
            case SPEED_MIDDLE:
                position=1;
                break;
            case SPEED_SLOW:
                position=0;
                break;
        }
        return position;
    }

	/**
	 * Sets the highest bet position to the last bet currency1 covers (0 if none does). For example,
	 * with 700 coins, 1000 at index 3 is the first larger bet, so the max is 2. If no bet is larger,
	 * the max is the last index.
	 */
	private void setupBetChooser() {
		// The profile is read here, on each call, so the cap always uses the latest stored
		// balance.
		userProfile = BeanStoreManager.getUserProfile();
		int maxBetPos = betCodes.length - 1;
		for(int i = 0; i < betCodes.length; i++) {
			if(betCodes[i] > userProfile.currency1) {
				maxBetPos = Math.max(i - 1, 0);
				break;
			}
		}
		
		seekBar.setMax(maxBetPos);
		// The stored index is clamped with the bar so that a lower balance cannot leave progress or
		// the bet Play sends above the new max.
		seekBar.setProgress(userSettings.bet <= maxBetPos ? userSettings.bet : maxBetPos);
		// Reads the value back from the bar, so the bean always holds the index the SeekBar
		// actually accepted.
		userSettings.bet = seekBar.getProgress();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the bet cap and balance labels follow the stored profile.
		userProfile = BeanStoreManager.getUserProfile();
		setupBetChooser();
    	TextView tv = (TextView) rootView.findViewById(R.id.new_game_screen_bet);
    	// Set here as well because setupBetChooser does not fire onProgressChanged when the
    	// progress stays the same, which would leave the label unset.
    	tv.setText(getString(R.string.new_game_screen_bet) + " " + betCodes[userSettings.bet]);

        TextView currency1TextView =(TextView)rootView.findViewById(R.id.currency1TextView);
        currency1TextView.setText(userProfile.currency1.toString());
        TextView currency2TextView =(TextView)rootView.findViewById(R.id.currency2TextView);
        currency2TextView.setText(userProfile.currency2.toString());

         // A balance of exactly 100 coins still triggers the hint; for gems, only zero or less
         // does.
         if(userProfile.currency1<=100)
             HowTosUtility.show(getActivity(), R.string.you_dont_have_coins, R.id.buttonAddCoins);

         if(userProfile.currency2<=0)
             HowTosUtility.show(getActivity(), R.string.you_dont_have_gems, R.id.buttonAddCoins);

        if (!BeanStoreManager.isRated()){
                long gamesCount=BeanStoreManager.getGamesCount();
            // For an unrated app, the rating dialog is shown after game counts of 7, 17, 27 and so
            // on, one second after the view posts the runnable.
            if(gamesCount % 10== 7){
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InfoDialogsManager.ratingDialog(getActivity());
                    }
                }, 1000);
            }
        }

		HowTosUtility.showOnceAfter(getActivity(), R.string.get_your_gift, R.id.buttonAddCoins, 2);
        
		// The chat button only appears once the profile counts at least three games.
		if (userProfile.games_all >= 3) {
            chatButton.setVisibility(View.VISIBLE);
		} else {
            chatButton.setVisibility(View.GONE);
		}

		// A listener is added on each resume and removes itself after its first layout pass. It
		// sets the group's height from its width, for example 400 px wide gives 400 * 0.51 / 4 =
		// 51 px.
		playersCountChooser.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener (){

            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) playersCountChooser.getLayoutParams();
                layout.height = (int) (playersCountChooser.getWidth() * 0.51f / 4);
                playersCountChooser.setLayoutParams(layout);
                playersCountChooser.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
		
		// The flag stored under this key limits the private-game explanation to a single showing.
		if (!BeanStoreManager.getValue("howto:privategame")) {
			new MessageDialog(getActivity(), R.string.how_to_private_game).show();
			BeanStoreManager.setValue("howto:privategame", true);
		}
	}

    /**
     * Keeps the icon, the stored flag and the SoundManager in step. For example, enable true shows
     * icon_sound, stores sound as not disabled and turns sound on.
     */
    private void changeSoundButtonIcon(boolean enable) {
        soundButton.setBackgroundResource(enable ? R.drawable.icon_sound : R.drawable.icon_mute);
        BeanStoreManager.setSoundDisabled(!enable);
        SoundManager.getInstance().setSoundOn(enable);
    }
    /**
     * Called by the greenrobot EventBus on the main thread when a UserProfile is posted. It shows
     * the posted profile's balances but does not replace the userProfile field, which only reloads
     * in onResume.
     */
    public void onEventMainThread(UserProfile userProfile) {
        TextView currency1TextView =(TextView)rootView.findViewById(R.id.currency1TextView);
        currency1TextView.setText(userProfile.currency1.toString());
        TextView currency2TextView =(TextView)rootView.findViewById(R.id.currency2TextView);
        currency2TextView.setText(userProfile.currency2.toString());

        // The toast fires only when gems are exactly zero.
        if(userProfile.currency2==0)showToast(R.string.notification_no_rubys) ;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG, "onPause");
    }
}
