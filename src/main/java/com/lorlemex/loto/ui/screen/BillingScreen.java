/*
 * Lets the player earn currency from a daily gift, from interstitial ads for coins (type 1) or
 * gems (type 2), from a rewarded video, and from installing two partner apps. Server replies
 * arrive through message handlers registered in onResume and removed in onPause. adRequestType and
 * adLoading allow one ad request at a time: a click sets the type and calls requestAd, the
 * AdManager listener set in onCreate reacts to load, close or failure, and retryAdAfter reports
 * the ad as seen and starts a cooldown countdown. A rewarded video only sets rewardGranted;
 * onResume then reports it and resets the currency baselines that onProfileUpdated subtracts.
 */
package com.lorlemex.loto.ui.screen;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlemex.loto.util.ads.AdManager;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.MobileAds;
import com.lorlemex.util.ads.CustomAdRequestBuilder;
import org.json.simple.JSONObject;
import config.AppConstants;
import helpers.PartnerAppInstaller;
import app.ui.UiUtils;
import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import net.garrobex.ApiError;
import net.garrobex.CommandHandler;

import util.Logger;

public class BillingScreen extends BaseScreenActivity implements RewardedVideoAdListener {

	private String TAG = getClass().getSimpleName();

	UserProfile profile;
	TextView countDownView;
	/**
	 * Drives the cooldown text and is cancelled in onPause.
	 */
	CountDownTimer countDownTimer;
	/**
	 * lastCurrency1/2 are baselines taken in onCreate and in onResume after a rewarded video.
	 * onProfileUpdated subtracts them to show how much was earned.
	 */
	long lastCurrency1;//нужен для подсчета сколько было заработано за просмотр рекламы
	long lastCurrency2;
	/**
	 * Set in onRewarded and consumed in the next onResume, which reports the view to the server.
	 */
	boolean rewardGranted = false;
	Button watchCoinsButton;
	Button watchGemButton;
	private TextView currency1View;
	private TextView currency2View;
	private RewardedVideoAd rewardedAd;


	/**
	 * Hides the progress view, clears the countdown text and clears adLoading, so requestAd
	 * accepts a new request.
	 */
	private void resetAdState() {
		findViewById(R.id.progress_view).setVisibility(View.GONE);
		countDownView.setText("");
		adLoading = false;
	}

	/**
	 * Hides the progress view 400 ms later, not at once.
	 */
	private void hideProgressDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progress_view).setVisibility(View.GONE);
			}
		}, 400);
	}

	/**
	 * A successful load ends in onRewardedVideoAdLoaded, which shows the video.
	 */
	private void requestRewardedVideo() {
			rewardedAd.loadAd(AdManager.AD_UNIT_REWARDED, CustomAdRequestBuilder.build());
	}

	/**
	 * After 400 ms, reports the ad seen for the current adRequestType; if sendAdSeen returns false
	 * the state is reset. It then clears the type and starts a cooldown of delayMillis.
	 */
	private void retryAdAfter(final int delayMillis) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				switch (adRequestType) {
					case 1: {
						if (!client.sendAdSeen(1)) {
							resetAdState();
						}
						break;
					}
					case 2: {
						if (!client.sendAdSeen(2)) {
							resetAdState();
						}
					}
				}
				// Cleared so the buttons accept a click again, while the countdown started next
				// keeps requestAd blocked through adLoading.
				adRequestType = 0;
				startCountdown(delayMillis);
			}
		}, 400);
	}

	/**
	 * Shows the progress view and sets adLoading until onFinish resets it. Each one-second tick
	 * shows the remaining whole seconds, truncated, e.g. 4300 ms left shows 4.
	 */
	private void startCountdown(int delay) {
		findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
		adLoading = true;

		countDownTimer = new CountDownTimer(delay, 1000) {

			public void onTick(long millisUntilFinished) {
				countDownView.setText(getString(R.string.ad_loading_after_repl_secs).replace("%s", "" + (int) (millisUntilFinished / 1000L)));
			}

			public void onFinish() {
				resetAdState();
			}

		}.start();
	}


	@Override
	public void onRewardedVideoCompleted() {
		Log.i(TAG, "onRewardedVideoCompleted call");
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		// The video is shown as soon as it has loaded.
		if (rewardedAd.isLoaded()) {
			rewardedAd.show();
		}
	}

	/**
	 * Asks the server to grant the partner-install reward. On "ok" the balance text is bumped by
	 * 10 locally and a flag is stored, so the check is not repeated.
	 */
	protected void checkLinesInstallReward() {
		Log.i(TAG, "app is installed. need ask for rubys");
		client.setMessageHandler("partner_app_installed", new CommandHandler() {
			@Override
			public void handle(JSONObject psen) {
				Object status = psen.get("status");
				if ("ok".equals(status)) {
					// The displayed balance is profile.currency2 + 10, but the profile object
					// itself is not changed here.
					currency2View.setText(UiUtils.formatScaled(profile.currency2 + 10));
					showCrystalReward(10L, R.drawable.icon_crystal_magenta);
					// Registered after Uno's handler, this one also hears Uno's answer: the flag
					// is the answered package's.
					UserSession.writeBoolean(AppConstants.UNO_PACKAGE.equals(psen.get("pkg")) ? "checkforinstall_uno" : "checkforinstall_lines", true);
				}
			}
		});
		client.reportPartnerAppInstalled(AppConstants.LINES_PACKAGE);
	}

	@Override
	public void onRewarded(RewardItem rewardInfo) {
		// Only flags the reward; crediting happens when onResume sends sendAdSeen(3).
		rewardGranted = true;
		Log.i(TAG, "onRewarded call");
	}

	@Override
	public void onRewardedVideoStarted() {

	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdOpened() {

	}

	@Override
	public void onRewardedVideoAdClosed() {

	}

	/**
	 * Same flow as checkLinesInstallReward for the other package, but a success always sets the
	 * "checkforinstall_uno" flag.
	 */
	protected void checkUnoInstallReward() {
		Log.i(TAG, "app is installed. need ask for rubys");
		client.setMessageHandler("partner_app_installed", new CommandHandler() {
			@Override
			public void handle(JSONObject psen) {
				Object status = psen.get("status");
				if ("ok".equals(status)) {
					currency2View.setText(UiUtils.formatScaled(profile.currency2 + 10));
					showCrystalReward(10L, R.drawable.icon_crystal_magenta);
					UserSession.writeBoolean("checkforinstall_uno", true);
				}
			}
		});
		client.reportPartnerAppInstalled(AppConstants.UNO_PACKAGE);
	}

	/**
	 * 0 means no request is pending, 1 means coins and 2 means gems; set by the buttons and
	 * cleared by a bad_seen "ok", by retryAdAfter, or by a code 2 load failure.
	 */
	int adRequestType = 0;

	/**
	 * True while the cooldown countdown runs, between startCountdown and resetAdState.
	 */
	boolean adLoading = false;;

	/**
	 * During a cooldown, shows a toast that includes the current countdown text. Otherwise it maps
	 * adRequestType to an AdManager placement and asks AdManager to prepare an interstitial, whose
	 * outcome arrives through the listener set in onCreate.
	 */
	public void requestAd() {
		findViewById(R.id.progress_view).setVisibility(View.VISIBLE);

		if (adLoading) {
			toastText(getString(R.string.wait_until_ad_loaded).replace("%s", countDownView.getText()));
		} else {

			String adType = null;
			switch (adRequestType) {
				case 1: {
					adType = AdManager.billingScreenAd100Coins;
					break;
				}
				case 2: {
					adType = AdManager.billingScreenAd1Ruby;
					break;
				}
			}
			Log.w(TAG, "ad type " + adType);
			AdManager.getInstance().prepareInterstitial(adType);
		}

	}

	/**
	 * For each partner app that is installed and whose flag is not yet stored, asks the server for
	 * the install reward.
	 */
	@Override
	protected void onProfileLoaded(UserProfile profile) {
		if (!UserSession.readBoolean("checkforinstall_uno")) {
			if (isAppInstalled(AppConstants.UNO_PACKAGE)) {
				checkUnoInstallReward();
			}
		}
		if (!UserSession.readBoolean("checkforinstall_lines")) {
			if (isAppInstalled(AppConstants.LINES_PACKAGE)) {
				checkLinesInstallReward();
			}
		}
	}

	/**
	 * Compares the new balances with the baselines. For example, lastCurrency2 = 5 and a new value
	 * of 6 shows a 1-crystal reward and moves the baseline to 6, so the same update is not shown
	 * twice. Only increases are shown.
	 */
	@Override
	protected void onProfileUpdated(UserProfile profile) {
		Log.i(TAG, "oldCurrency1 in onProfileUpdated = " + this.profile.currency1);
		Log.i(TAG, "oldCurrency2 in onProfileUpdated = " + this.profile.currency2);
		super.onProfileUpdated(profile);
		Log.i(TAG, "onProfileUpdated");
		long diff1 = profile.currency1 - lastCurrency1;
		long diff2 = profile.currency2 - lastCurrency2;
		Log.i(TAG, "onProfileUpdated diff2 " + diff2);
		if (diff2 > 0) {
			Log.i(TAG, "onProfileUpdated diff2 " + diff2);
			showCrystalReward(diff2, R.drawable.icon_crystal_magenta);
			this.profile.currency2 = profile.currency2;
			lastCurrency2 = profile.currency2;
			currency2View.setText(UiUtils.formatScaled(lastCurrency2));
		}
		if (diff1 > 0) {
			Log.i(TAG, "onProfileUpdated diff1 " + diff1);
			showCrystalReward(diff1, R.drawable.icon_coin);
			this.profile.currency1 = profile.currency1;
			lastCurrency1 = profile.currency1;
			currency1View.setText(UiUtils.formatScaled(lastCurrency1));
		}


	}

	@Override
	public void onProtocolState(ApiError status) {
		super.onProtocolState(status);
		// A timeout disconnect triggers an immediate reconnect; other states only get the base
		// handling.
		if (status.equals(ApiError.DISCONNECTED_TIMEOUT)) {
			client.reconnect();
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		toastText(getString(R.string.error_loading_ads).replace("%s", "" + errorCode));
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_billingscreen);

		profile = UserSession.readProfile();
		// Baselines for onProfileUpdated, taken from the stored profile.
		lastCurrency1 = profile.currency1;
		lastCurrency2 = profile.currency2;

		// Hides the progress view shortly after the screen opens.
		hideProgressDelayed();

		MobileAds.initialize(this, AdManager.AD_UNIT_REWARDED);
		rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedAd.setRewardedVideoAdListener(this);

		countDownView = (TextView) findViewById(R.id.countDownTextView);

		this.watchCoinsButton = (Button) findViewById(R.id.watch_ad_for_100coins);

		watchCoinsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				Log.i(TAG, "adRequestType " + adRequestType);
				// Ignores clicks while a request type is pending, so only one ad request runs at a
				// time.
				if (adRequestType != 0) {
					toastResource(R.string.wait_ad_loading);
				} else {
					countDownView.setText(R.string.wait_ad_loading);
					adRequestType = 1;
					requestAd();
				}
			}
		});

		// gems
		watchGemButton = (Button) findViewById(R.id.watch_ad_for_1gem);

		watchGemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);

				if (adRequestType != 0) {
					toastResource(R.string.wait_ad_loading);
				} else {
					countDownView.setText(R.string.wait_ad_loading);
					adRequestType = 2;
					requestAd();
				}
			}
		});
		Button rewardedVideoButton = (Button) findViewById(R.id.rewardedVideo);
		rewardedVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				toastResource(R.string.wait_ad_loading);
				requestRewardedVideo();
			}
		});

		View becomeDaylyGiftButton = findViewById(R.id.becomeDaylyGift);
		becomeDaylyGiftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);

				findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
				Logger.logInfo("BILLING", "free_coins_per_day_request");
				// A false return means the request was not sent, so the spinner is hidden and an
				// error is shown.
				if (!client.requestDailyGift()) {
					hideProgressDelayed();
					toastResource(R.string.an_error_occurred_try_again);
				}
			}
		});

		findViewById(R.id.llInstallUno).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				// Only shows a toast when the reward was already claimed; the store page opens
				// either way.
				if (UserSession.readBoolean("checkforinstall_uno")) {
					toastResource(R.string.billing_install_app_done);
				}
				PartnerAppInstaller.openStorePage(BillingScreen.this, AppConstants.UNO_PACKAGE);

			}
		});

		findViewById(R.id.llInstallLines).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				if (UserSession.readBoolean("checkforinstall_lines")) {
					toastResource(R.string.billing_install_app_done);
				}
				PartnerAppInstaller.openStorePage(BillingScreen.this, AppConstants.LINES_PACKAGE);
			}
		});

		currency1View = (TextView) findViewById(R.id.currency1TextView);
		currency2View = (TextView) findViewById(R.id.currency2TextView);

		// Closing an ad reports it seen after a 2 s cooldown. A load sends isResultAdReady.
		// Failure code 2 shows a connection toast and starts a 2 s cooldown without reporting the
		// ad seen, and any other code reports it and waits 5 s.
		AdManager.getInstance().setGUICommandListener(new AdManager.AdLoadResult() {
			@Override
			public void onClosedByUser() {
				Log.i(TAG, "admanager onClosedByUser ");
				retryAdAfter(2000);

			}

			@Override
			public void onLoaded() {
				Log.i(TAG, "admanager onLoaded ");
				hideProgressDelayed();
				isResultAdReady();

			}

			@Override
			public void onLoadFailed(int code) {
				Log.i(TAG, "admanager onLoadFailed " + code);
				switch (code) {
					case 2: {
						toastResource(R.string.check_inet_connection);
						adRequestType = 0;
						resetAdState();
						startCountdown(2000);
						break;
					}
					default: {
						toastText(getString(R.string.error_loading_ads).replace("%s", "" + code));
						retryAdAfter(5000);
					}
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so AdManager no longer holds this activity.
		AdManager.getInstance().setGUICommandListener(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters every server handler this screen sets, so replies while paused are not
		// handled here.
		client.setMessageHandler("bdayly_gift", null);
		client.setMessageHandler("bad_seen", null);
		client.setMessageHandler("partner_app_installed", null);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		UserProfile storedProfile = UserSession.readProfile();

		// Shows the balances from the stored profile, which the handlers below update.
		currency1View.setText(UiUtils.formatScaled(storedProfile.currency1));
		currency2View.setText(UiUtils.formatScaled(storedProfile.currency2));

		// Here "value" is the new coin total, not an increment; the reward shown is new minus old,
		// e.g. 500 to 600 shows 100. Failure codes other than "net" and "WAIT1DAY" only hide the
		// progress view.
		client.setMessageHandler("bdayly_gift", new CommandHandler() {
			@Override
			public void handle(JSONObject psen) {
				String status = (String) psen.get("status");
				if ("ok".equals(status)) {
					long currency1 = (Long) psen.get("value");

					Long oldCurrency1 = profile.currency1;
					profile.currency1 = currency1;

					UserSession.saveProfile(profile);

					Logger.logInfo("BILLING", "free_coins_per_day_request_accepted");

					hideProgressDelayed();
					currency1View.setText(UiUtils.formatScaled(currency1));
					showCrystalReward(currency1 - oldCurrency1, R.drawable.icon_coin);
					CurrentGameBean.getInstance().daylyGiftAcquired = true;
				} else {
					String code = (String) psen.get("code");
					hideProgressDelayed();

					if ("net".equals(code)) {
						toastResource(R.string.an_error_occurred_try_again);
					} else if ("WAIT1DAY".equals(code)) {
						CurrentGameBean.getInstance().daylyGiftAcquired = true;
						toastResource(R.string.wait_one_day);
						Logger.logInfo("BILLING", "free_coins_per_day_request_declined");
					}
				}
			}
		});
		// Here "value" is an increment added to the matching balance of the profile, which is then
		// saved. A status other than "ok" only shows an error toast.
		client.setMessageHandler("bad_seen", new CommandHandler() {
			@Override
			public void handle(JSONObject psen) {
				String status = (String) psen.get("status");

				if ("ok".equals(status)) {
					// Clears the pending type so the ad buttons accept a new click.
					adRequestType = 0;

					int type = (int) (long) ((Long) psen.get("type"));
					if (type == 1) {

						long coupon = (Long) psen.get("value");
						profile.currency1 = profile.currency1 + coupon;

						UserSession.saveProfile(profile);
						currency1View.setText(UiUtils.formatScaled(profile.currency1));

						showCrystalReward(coupon, R.drawable.icon_coin);

					} else if (type == 2) {
						long coupon = (Long) psen.get("value");
						profile.currency2 = profile.currency2 + coupon;

						UserSession.saveProfile(profile);

						currency2View.setText(UiUtils.formatScaled(profile.currency2));

						showCrystalReward(coupon, R.drawable.icon_crystal_magenta);
					}
					Logger.logEvent("BILLING", "watch_ad_ok", type + "");

				} else {

					toastResource(R.string.an_error_occurred_try_again);

				}
			}
		});


		// Repeats the install-reward check made in onProfileLoaded, so an app installed while the
		// screen was left is picked up on return.
		if (isAppInstalled(AppConstants.UNO_PACKAGE) && !UserSession.readBoolean("checkforinstall_uno")) {
			checkUnoInstallReward();
		}
		if (isAppInstalled(AppConstants.LINES_PACKAGE) && !UserSession.readBoolean("checkforinstall_lines")) {
			checkLinesInstallReward();
		}
		Log.i(TAG, "rewardedVideoWasShown in onResume = " + rewardGranted);
		// After a rewarded video, the baselines move to the current balances before sendAdSeen(3).
		// The credited amount then arrives as a profile update, and onProfileUpdated shows it as
		// the difference.
		if (rewardGranted) {
			this.lastCurrency1 = profile.currency1;
			this.lastCurrency2 = profile.currency2;
			Log.i(TAG, "oldCurrency1 in onResume = " + lastCurrency1);
			Log.i(TAG, "oldCurrency2 in onResume = " + lastCurrency2);
			client.sendAdSeen(3);
			rewardGranted = false;
		}
	}
}
