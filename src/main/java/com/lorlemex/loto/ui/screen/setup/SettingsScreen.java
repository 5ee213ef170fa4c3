/*
 * Settings activity that edits the signed-in user's profile and local preferences. onCreate reads
 * the profile from UserSession and loads the layout, builds the server chooser for the listed
 * accounts, loads the locale arrays and then calls initViews, which wires every control. Most
 * toggles are saved through UserSession, and some are also pushed to the server through client.
 * onResume registers the "profile_upd" error handler and onPause removes it. A custom background
 * is picked through request code 5, scaled in onActivityResult, saved under "common:bg" and shared
 * through ApplicationWrapper.backgroundDrawable.
 */
package com.lorlemex.loto.ui.screen.setup;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.avatar.AvatarPickerActivity;
import app.dialogs.LocalesDialog;
import app.dialogs.SeekBarDialog;
import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.ProfileView;

import org.json.simple.JSONObject;

import config.AppConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.garrobex.CommandHandler;

import requests.ServerListRequest;

import com.lorlemex.ui.SoundManager;

import com.lorlemex.util.EmailUtil;
import util.Logger;
import util.VersionInfo;

import settings.DeviceSettings;

public class SettingsScreen extends AvatarPickerActivity {

	/**
	 * Read from UserSession in onCreate and edited in place when the name changes, so
	 * onProfileUpdated can redraw from it.
	 */
	UserProfile			profile;
	private String		logTag	= getClass().getSimpleName();
	ProfileView			picView;
	EditText 			nameEdit;
	/**
	 * localeNames and localeCodes are parallel arrays: the dialog position indexes localeCodes, so
	 * both resource arrays must keep the same order and length.
	 */
	private String[] 	localeNames;
	private String[]	localeCodes;
	private CheckBox	soundBox;
	private CheckBox	speechBox;
	private CheckBox	musicBox;
	/**
	 * Kept as a field because the remove listener and onActivityResult both change its visibility.
	 */
	View				removeBackgroundButton;
	
	/**
	 * Backing list of the server spinner's adapter; onCreate fills it, and ServerListCallback
	 * later appends to it directly.
	 */
	ArrayList<String>	serverUrls = new ArrayList<String>();
	
	/**
	 * Needs profile, localeNames and localeCodes already set, which is why onCreate calls it last.
	 */
	private void initViews() {

		picView = (ProfileView) findViewById(R.id.settingsscreenProfileView);
		picView.setProfileData(profile);

		findViewById(R.id.settingsScreen_reportBtn).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				playSound(R.raw.sound_button);
				sendProblemReport();
			}});
		nameEdit = (EditText) findViewById(R.id.settingsscreen_username_edittext);
		nameEdit.setText(profile.name);
		// setup language selector
		View langBtn = findViewById(R.id.settingsScreenLangButton);
		langBtn.setBackgroundResource(R.drawable.lang);
		langBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
			playSound(R.raw.sound_check);
			LocalesDialog.createDialog(SettingsScreen.this, localeNames, new OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is dismissed before changeLanguage, because that call recreates
					// the activity.
					LocalesDialog.dismiss();
					changeLanguage(localeCodes[position]);

				}
			}).show();
		}});
		
		nameEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for any other action leaves the keyboard's default handling in
				// place.
				if (actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				String name = nameEdit.getText().toString();
				// An empty name only shows a toast, and an unchanged name is ignored; only a new,
				// non-empty name returns true.
				if (name.length() == 0) {
					toastText(getString(R.string.name_cannot_be_null));
				} else if (!name.equals(profile.name)) {
					// The local profile takes the new name before the server replies, so
					// onProfileUpdated redraws from this.profile.
					profile.name = name;
					client.updateProfileName(profile.name);
					return true;
				}
				
				return false;
			}
		});
		
		findViewById(R.id.textViewStickersSize).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				final int cur = UserSession.readStickerSize();
				// The dialog opens at the stored size and also gets the default size, and only a
				// chosen value is written back.
				SeekBarDialog dialog = new SeekBarDialog(SettingsScreen.this, UserSession.defaultStickerSize(), cur) {
					@Override public void onValueChosen(int newValue) {
						UserSession.setStickerSize(newValue);
					}
				};
				dialog.show();
			}
		});
		
		findViewById(R.id.settingsScreen_loadPhotoButton).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				pickSource();
			}
		});
		
		// pushes
		final CheckBox checkBox = (CheckBox) findViewById(R.id.pushNotificationsEnabledCheckBox);
		// The stored flag means "disabled", so the box shows its negation and the listener writes
		// the negation back.
		checkBox.setChecked( ! UserSession.isPushDisabled());
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SoundManager.getInstance().play(R.raw.sound_check);
				UserSession.setPushDisabled( ! isChecked );
			}
		});
		
		// friendships
		final CheckBox cbRequests = (CheckBox) findViewById(R.id.disableFriendshipRequestsCheckBox);
		cbRequests.setChecked(UserSession.readBoolean(AppConstants.DISABLE_FRIEND_REQUESTS));
		cbRequests.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SoundManager.getInstance().play(R.raw.sound_check);
				UserSession.writeBoolean(AppConstants.DISABLE_FRIEND_REQUESTS, isChecked);
				// The choice is kept locally and also sent to the server under the same key.
				client.sendConfigUpdate(AppConstants.DISABLE_FRIEND_REQUESTS, isChecked);
			}
		});
		
		TextView version = (TextView) findViewById(R.id.versionTextView);
		version.setText(getString(R.string.version) + " " + VersionInfo.getVersionName());
		
		// sound/music
		soundBox = (CheckBox) findViewById(R.id.soundEnabledCheckBox);
		speechBox = (CheckBox) findViewById(R.id.speechEnabledCheckBox);
		musicBox = (CheckBox) findViewById(R.id.musicEnabledCheckBox);
		// Sound is stored as "muted", so it is inverted both here and in the listener.
		soundBox.setChecked( ! UserSession.isSoundMuted());
		speechBox.setChecked(UserSession.isSpeechOn());
		musicBox.setChecked(UserSession.isMusicOn());
		soundBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SoundManager.getInstance().play(R.raw.sound_check);
				UserSession.setSoundMuted( ! isChecked );
				// SoundManager is switched at once, so the change takes effect without a restart.
				SoundManager.getInstance().setSoundOn( isChecked );
			}
		});
		speechBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SoundManager.getInstance().play(R.raw.sound_check);
				UserSession.setSpeechOn(isChecked);
			}
		});
		musicBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SoundManager.getInstance().play(R.raw.sound_check);
				UserSession.setMusicOn(isChecked);
				SoundManager.getInstance().setMusicOn(isChecked);
			}
		});
		
		// token
		TextView tokenTextView = (TextView) findViewById(R.id.tokenTextView);
		// The "$1" placeholder in the localized string is replaced by the user's token.
		tokenTextView.setText( getString(R.string.your_id).replace("$1", profile.token) );
		// copy token to clipboard
		View copyTokenButton = findViewById(R.id.copyTokenButton);
		copyTokenButton.setOnClickListener(new OnClickListener() {
			
			@Override public void onClick(View v) {
				playSound(R.raw.sound_button);
				// copy
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(profile.token);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("", profile.token);
					clipboard.setPrimaryClip(clip);
				}
				// inform user
				toastResource(R.string.copied);
				
			}
		});
		
		removeBackgroundButton = findViewById(R.id.buttonRemoveCustomBackground);
		
		findViewById(R.id.textViewChooseBackgroundFromFile).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 5 is the one onActivityResult matches for a background image.
					startActivityForResult(intent, 5);
				} catch (ActivityNotFoundException anf) {
					toastText("Whoops - your device doesn't support image_pick action!");
				}
			}
		});
		
		// Shown only while a custom background drawable is in use.
		removeBackgroundButton.setVisibility( ApplicationWrapper.backgroundDrawable == null ? View.GONE : View.VISIBLE);
		
		removeBackgroundButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Clears both the in-memory drawable and the stored path, so the default
				// background returns now and on later screens.
				ApplicationWrapper.backgroundDrawable = null;
				UserSession.removeKey("common:bg");
				findViewById(android.R.id.content).setBackgroundResource(R.drawable.global_background);
				removeBackgroundButton.setVisibility(View.GONE);
			}
		});
		
		
	}
	
	private void sendProblemReport() {
		Logger.logInfo("global", "feedback");
		String deviceInfo = VersionInfo.getVersionName();
		
		try {
			// If reading the build fields throws, deviceInfo keeps only the version name.
			deviceInfo += "/" +Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT;
		} catch (Exception ignore) {}
		
		// The subject has the form package/subject text/version/manufacturer/model/SDK
		// level/profile id.
		EmailUtil.sendEmail(this, getPackageName() + "/" + getString(R.string.report_problem_subj) + "/" + deviceInfo + "/" + UserSession.readProfile().id, R.string.reports_email);
	}
	
	@Override
	public void onAvatarChanged(String id) {
		Log.i(logTag, "onImageUpdateSucceeded " + id );
		Log.i(logTag, "onImageUpdateSucceeded " + profile.avatar );
		Log.i(logTag, "onImageUpdateSucceeded " + UserSession.readProfile().avatar );
		// The view is redrawn from a freshly read profile rather than this.profile.
		picView.setProfileData(UserSession.readProfile());
	}
	
	public void changeLanguage(String lang) {

		Configuration config = new Configuration( getResources().getConfiguration() );
		// The code serves as both language and upper-cased country: "de" gives de_DE, and "en"
		// gives en_EN.
		Locale locale = new Locale(lang,lang.toUpperCase());
		Locale.setDefault(locale);
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		// Both the activity resources and the base context resources are updated, so either lookup
		// path returns strings in the new locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		Log.w(logTag, getResources().getConfiguration().locale.toString() );
		// The language is saved so it can be applied again later.
		DeviceSettings.setLanguage(lang);

		// recreate rebuilds the activity so every layout reloads its strings in the new locale.
		recreate();

	}

	/**
	 * The profile parameter is not used; the view redraws from this.profile, which already holds
	 * the new name.
	 */
	@Override protected void onProfileUpdated(UserProfile profile) {
		toastResource(R.string.username_updated);
		nameEdit.clearFocus();
		picView.setProfileData(this.profile);
		hideKeyboard();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Log.i(logTag, "onactivityresult:" + requestCode + " " + resultCode + " data=" + (data != null ? data.getExtras() : null));
			// Only a successful pick with data is handled; cancelled or empty results are logged
			// and ignored.
			if ( resultCode == RESULT_OK && data != null) {
				
				if (requestCode == 5) {
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
						Log.i(logTag, "bitmap " + ( bitmap == null) );
						
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						
						// The picked image is scaled to the display size and written to the cache
						// file background.jpg, replacing any earlier one.
						File file = scaleBitmapTo(bitmap, size.x, size.y, getCacheFile("background.jpg"));
						
						// The path is stored before the API check, so on systems below Jelly Bean
						// it is saved but not applied in this session, because setBackground
						// requires API 16.
						UserSession.writeString("common:bg", file.getAbsolutePath());
						// The scaled file is decoded back so the drawable matches what was saved.
						Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ApplicationWrapper.backgroundDrawable = new BitmapDrawable( getResources(), b );
                        findViewById(android.R.id.content).setBackground(ApplicationWrapper.backgroundDrawable);
						removeBackgroundButton.setVisibility(View.VISIBLE);
                        }
					} catch (IOException e) {
						// An IOException is only printed; any other failure reaches the outer
						// catch, which shows a toast.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
			// After the default back handling, StartActivity is opened.
			openScreen(StartActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profile must be loaded before the layout branches on its id and before initViews.
		profile = UserSession.readProfile();
		setContentView(R.layout.activity_settingsscreen);

		// server selection is only offered to these accounts
		if(profile.id==7418|| profile.id==8448) {
			findViewById(R.id.rlChooseServer).setVisibility(View.VISIBLE);

			Spinner spinner = (Spinner) findViewById(R.id.spinner);

			// The current URL is added first, so getPosition below returns index 0.
			serverUrls.add(client.getWsUrl());
			serverUrls.add("ws://192.168.56.1:3000/");

			serverUrls.add("ws://192.168.1.159:3000/");

			serverUrls.add("ws://192.168.43.110:3000/");

			serverUrls.add("ws://192.168.0.110:3000/");
			serverUrls.add("ws://192.168.0.111:3000/");
			serverUrls.add("ws://192.168.0.117:3000/");

			// The adapter is built on serverUrls, so entries appended later by the callback show
			// up once it is notified.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, serverUrls);


			int pos = adapter.getPosition(client.getWsUrl());
			spinner.setSelection(pos);

			// The callback changes serverUrls directly rather than through the adapter, so
			// SpinnerRefreshTask calls notifyDataSetChanged itself.
			adapter.setNotifyOnChange(false);


			spinner.setAdapter(adapter);

			findViewById(R.id.buttonAcceptServerChange).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playSound(R.raw.sound_button);
					// Whatever entry is selected is passed straight to manualReconnect.
					String url = (String) spinner.getSelectedItem();
					Log.i(logTag,"buttonAcceptServerChange "+ url);
					client.manualReconnect(url);
				}
			});


			// On success the callback appends each server's "ws" URL and reselects the current
			// one, and a URL already in the list appears twice.
			new ServerListRequest(new ServerListCallback(this, adapter, spinner));
		}else {
			findViewById(R.id.rlChooseServer).setVisibility(View.GONE);
		}

		// Loaded before initViews, which the language dialog relies on.
		localeNames = getResources().getStringArray(R.array.locales);
		localeCodes = getResources().getStringArray(R.array.locale_codes);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is removed while the screen is paused, mirroring its registration in
		// onResume.
		client.setMessageHandler("profile_upd", null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus moves to the main layout, so the name field does not start focused.
		findViewById(R.id.mainLL).requestFocus();
		
		client.setMessageHandler("profile_upd", new CommandHandler() {
			@Override public void handle(JSONObject response) {
				
				// Only replies that carry an "e" key are treated as errors.
				if (response.containsKey("e")) {
					Object error = response.get("e");
					
					if ("empty".equals(error)) {
						showStatusTimed(R.string.name_cannot_be_null, 2000);
					} else if ("too_often".equals(error)) {
						// The "d" value fills "$1", so d=3 turns the template into a message
						// containing 3; a missing "d" throws NullPointerException.
						showStatusTextTimed(getString(R.string.error_updating_name_limit_days).replace("$1", response.get("d").toString()), 2000);
					} else {
						showStatusTimed(R.string.error_updating_name, 2000);
					}
					
				}
			}
		});
	}
}
