/*
 * Main menu activity. `onCreate` sends users without a stored token to registration. Otherwise it
 * applies the saved or device language, inflates the menu, starts the push token sync and wires
 * every menu button. `onResume` rereads the profile from the session, logs display metrics and
 * redraws the profile bars. `onProfileLoaded` may show an update dialog and asks the server for a
 * partner-app reward through a `partner_app_installed` handler, which `onPause` clears. Pressing
 * back twice in a row leaves the app.
 */
package com.lorlemex.loto.ui.screen;

import org.json.simple.JSONObject;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import app.dialogs.MessageDialog;
import app.dialogs.UpdateDialog;
import app.ui.UiUtils;
import app.ui.popup.ProfileDialog;
import app.user.UserSession;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import settings.DeviceSettings;
import config.AppConstants;
import util.Logger;
import analytics.EventParams;

import com.lorlemex.loto.BuildConfig;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;
import com.lorlemex.loto.ui.screen.setup.SettingsScreen;
import com.lorlemex.loto.ui.screen.social.FriendsListActivity;
import com.lorlemex.loto.ui.screen.social.ShareActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.ProfileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garrobex.CommandHandler;

public class StartActivity extends BaseScreenActivity {

	/**
	 * Set by the first back press. It is reset in `onCreate`, `onRestart` and `onResume`, so both
	 * presses must happen without leaving the screen.
	 */
	private boolean exitPending=false;
	ProfileDialog avatarPopup;


	/**
	 * Uploads only when push is not disabled and the `fcm_synced` preference is false; the
	 * preference defaults to false.
	 */
	private void syncPushToken() {
		if(!UserSession.isPushDisabled() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fcm_synced", false))
		{
			uploadFcmToken();
		}
	}

	/**
	 * Any exception is swallowed, including a layout without the profile view or a failed cast.
	 */
	private void showProfile(UserProfile profile) {
		try {
            ((ProfileView) findViewById(R.id.userProfileView)).setProfileData(profile);
        }
        catch(Exception e)
        {
            //no profile view
        }
    }

	/**
	 * The popup is created once and reused; each time it is shown, it reloads the profile for
	 * `userProfile.id`.
	 */
	private void showAvatarPopup() {
		if(avatarPopup == null)
			avatarPopup = new ProfileDialog(this);

		View mainView = findViewById(android.R.id.content);
		avatarPopup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
		avatarPopup.loadProfile(userProfile.id);
	}

    @Override
    protected void onProfileLoaded(final UserProfile profile) {
        hideStatus();
        showProfile(profile);
		// Shows the update dialog when the server's versionCode is above this build's, and first
		// closes any dialog already open.
		if(ApplicationWrapper.versionCode>BuildConfig.VERSION_CODE)
		{
			dismissDialog();
			UpdateDialog msg = new UpdateDialog(this);
			msg.show();
		}
        // At most one partner app is checked per load: the second is checked only when the first
        // is already rewarded or not installed. The flag is written only when the server replies
        // with status "ok", so any other reply leaves the check to run again on the next profile
        // load. The reward dialog shows 10 with the magenta crystal icon.
        if(!UserSession.readBoolean("checkforinstall_uno") && isAppInstalled(AppConstants.UNO_PACKAGE))
        {
            Log.i(tag,"app is installed. need ask for rubys");
            // Both branches register under the same message name, so each registration replaces
            // the previous handler.
            client.setMessageHandler("partner_app_installed", new CommandHandler() {
                @Override
                public void handle(JSONObject data) {
                    if ("ok".equals(data.get("status"))) {
                        showProfile(UserSession.readProfile());
                        showCrystalReward(10L, R.drawable.icon_crystal_magenta);
                        UserSession.writeBoolean("checkforinstall_uno",true);
                    }
                }
            });
            client.reportPartnerAppInstalled(AppConstants.UNO_PACKAGE);
        }
        else if(!UserSession.readBoolean("checkforinstall_lines") && isAppInstalled(AppConstants.LINES_PACKAGE))
        {
            Log.i(tag,"app is installed. need ask for rubys");
            client.setMessageHandler("partner_app_installed", new CommandHandler() {
                @Override
                public void handle(JSONObject data) {
                    if ("ok".equals(data.get("status"))) {
                        showProfile(UserSession.readProfile());
                        showCrystalReward(10L, R.drawable.icon_crystal_magenta);
                        UserSession.writeBoolean("checkforinstall_lines",true);
                    }
                }
            });
            client.reportPartnerAppInstalled(AppConstants.LINES_PACKAGE);
        }

        List<Integer> cards = new ArrayList<>();
        for(int i = 1;i<40;i++)
            cards.add(i);
        List<GameResultsBean> results = new ArrayList<>();
        results.add(new GameResultsBean(userProfile.id,userProfile.name,userProfile.avatar,100,100L));
        results.add(new GameResultsBean(userProfile.id+1,userProfile.name,userProfile.avatar,100,100L));
    }

    @Override
    protected void onProfileUpdated(UserProfile profile) {
        super.onProfileUpdated(profile);
        // refresh bars
        showProfile(profile);
    }

	@Override
	public void onBackPressed() {
		Log.i(tag,"onBackPressed");
    	// The first press only warns and arms `exitPending`; the second calls `goHome`.
    	if(exitPending)
    		goHome();
    	else {
            toastText(getString(R.string.press_again_to_exit));
    		exitPending = true;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		exitPending=false;
		super.onCreate(icicle);
		// Without a stored token the user is unregistered. Registration opens, and the method
		// returns before any layout or listeners are set.
		if(UserSession.readToken()==null)
		{
			openScreen(RegisterScreen.class);
			return;
		}


		userProfile = UserSession.readProfile();
        String localeString = DeviceSettings.getLanguage();
        Log.i(tag, "phone lang: " + Locale.getDefault().getLanguage() + " saved lang=" + localeString);
        // Falls back to the device language and writes the result back. For example, device "ru"
        // with nothing saved stores "ru". The default locale and resource configuration are
        // updated before `setContentView`, so the inflated layout uses that language's strings.
        if(localeString==null)
            localeString = Locale.getDefault().getLanguage();
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);
        DeviceSettings.setLanguage(localeString);

		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
		Log.e(tag,"StartActivity before setcontentView");
		setContentView(R.layout.activity_startscreen);
		Log.e(tag,"StartActivity after setcontentView");

        syncPushToken();
		findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openScreen(NewGameScreenActivity.class);
			}
		});
		findViewById(R.id.linkSettings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openScreen(SettingsScreen.class);
			}
		});

		final View newsLink = findViewById(R.id.linkNews);
        newsLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				UserSession.writeBoolean("news_visited",true);
				// The URL is the server's HTTP base plus "/news/" and the language, for example
				// "…/news/en.html". The click also marks the news as visited and hides the "new"
				// badge.
				openWebPage(client.getHttpUrl()+"/news/"+ DeviceSettings.getLanguage()+".html");
				newsLink.findViewById(R.id.imageViewLinkNew).setVisibility(View.GONE);
			}
		});

		// The "new" badge stays visible until the news link has been opened once.
		if(!UserSession.readBoolean("news_visited"))
		{
			newsLink.findViewById(R.id.imageViewLinkNew).setVisibility(View.VISIBLE);
		}
		else
			newsLink.findViewById(R.id.imageViewLinkNew).setVisibility(View.GONE);

		findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openWebPage(client.getHttpUrl()+"/about/"+ DeviceSettings.getLanguage()+".html");

			}
		});
		findViewById(R.id.linkLeaderBoard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openScreen(RatingFragmentsScreen.class);
			}
		});
		findViewById(R.id.linkFriends).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openScreen(FriendsListActivity.class);
			}
		});
		findViewById(R.id.linkShare).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				openScreen(ShareActivity.class);
			}
		});
        findViewById(R.id.userAvatarImageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				showAvatarPopup();
			}
		});


        findViewById(R.id.currency1TextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces "%s" in the message with the scaled currency value; the currency2
                // handler below does the same for gems.
                new MessageDialog(StartActivity.this, StartActivity.this.getString(R.string.your_coins).replace("%s", UiUtils.formatScaled(userProfile.currency1))).show();
            }
        });

        findViewById(R.id.currency2TextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new MessageDialog(StartActivity.this, StartActivity.this.getString(R.string.your_gems).replace("%s", UiUtils.formatScaled(userProfile.currency2))).show();
            }
        });

	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(tag,"onNewIntent() call");
		// Reruns the whole setup, including the token check and layout inflation, with the new
		// intent's extras in place of saved state.
		onCreate(intent.getExtras());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Drops the partner reward handler registered in `onProfileLoaded`, so a reply arriving
		// while paused is not handled here.
		client.setMessageHandler("partner_app_installed",null);
	}

	@Override
	protected void onRestart() {
		exitPending=false;
		super.onRestart();
	}
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        exitPending=false;
        // With no token, `onCreate` has already opened registration, so there is no profile to
        // show.
        if(UserSession.readToken()==null)
            return;
        userProfile = UserSession.readProfile();
		DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
		// Both in dp. Example: 1920 px high at density 3.0 gives height = 640.
		float height = dm.heightPixels/dm.density;
		float width = dm.widthPixels/dm.density;
		int dpi = this.getResources().getDisplayMetrics().densityDpi;
		Logger.logEventWithParams("DISPLAY",
				EventParams.of("height",height,"width",width,"density",dm.density,"densityDpi",dpi).build(),
				null);
		String qualifierName = "";

		// Maps the standard density buckets to resource qualifier names; any other value is logged
		// as the number, for example "420".
		switch (dpi) {
			case DisplayMetrics.DENSITY_LOW:
				qualifierName = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				qualifierName = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				qualifierName = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				qualifierName = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				qualifierName = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				qualifierName = "xxxhdpi";
				break;
			default:
				qualifierName = dpi + "";
		}
		Log.i(tag, "dpi height: " + height + ", width: " + width + ", density: " + dm.density + " , densityDPI: " + dm.densityDpi + ", qualifier: " + qualifierName);
        showProfile(userProfile);

        // The keyboard and any open dialog are closed each time the menu comes back to the
        // foreground.
        hideKeyboard();
        dismissDialog();
    }
}
