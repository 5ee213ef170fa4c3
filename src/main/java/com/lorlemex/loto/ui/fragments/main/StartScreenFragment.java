/*
 * Home screen of the app: each menu button plays a click sound, then opens another screen, a web
 * page, a host fragment or a popup. On every resume it re-reads the stored user profile. Without a
 * profile or token it sends the user to registration. Otherwise it posts the token on EventBus as
 * SendAuthMaster, fills in the name, balances and avatar, shows low-balance hints and may offer an
 * update dialog. The profile read in onResume is the one the profile popup later asks about, and
 * UserProfile events refresh only the two balances.
 */
package com.lorlemex.loto.ui.fragments.main;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.SendAuthMaster;
import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.ui.controls.AssetsPopupWindow;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.dialog.UpdateReadyDialog;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.ui.screen.RatingFragmentsScreen;
import com.lorlemex.loto.ui.screen.RegisterScreen;
import com.lorlemex.loto.ui.screen.SettingsScreen;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.HowTosUtility;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.util.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class StartScreenFragment extends EventBusObservableFragment {
	/**
	 * Tag taken from the runtime class, so a subclass would log under its own name.
	 */
	private String LOG = getClass().getSimpleName();
	/**
	 * Reloaded from BeanStoreManager on every onResume; showProfilePopup reads its id, so it
	 * relies on onResume having stored a non-null profile.
	 */
	UserProfile userProfile;
	View rootView;
	/**
	 * Both popups are built on first use and then reused, so settings made once, such as
	 * focusability, stay for later showings.
	 */
	private AssetsPopupWindow assetsPopupWindow;
	ProfilePopupWindow profilePopupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching; the same view is kept in rootView so onResume, the popups
		// and the event handler can look up its children later.
		rootView = inflater.inflate(R.layout.activity_startscreen, container, false);

		// Every button below plays the same click sound before acting.
		rootView.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				switchScreen(MergedFragmentsScreen.class);
			}
		});
		rootView.findViewById(R.id.linkSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				switchScreen(SettingsScreen.class);
			}
		});
		// The page address is built from the chosen server and the stored language; with language
		// en the path ends in /news/en.html, and the about page follows the same pattern.
		rootView.findViewById(R.id.linkNews)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								soundNotification(R.raw.sound_button);
								((StartActivity) getActivity()).switchWebviewScreen(
										ServerChooseUtil.getServerUrl() + "/news/" + BeanStoreManager.getLanguage() + ".html");
							}
						}
				);
		rootView.findViewById(R.id.about).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						soundNotification(R.raw.sound_button);
						((StartActivity) getActivity()).switchWebviewScreen(
								ServerChooseUtil.getServerUrl() + "/about/" + BeanStoreManager.getLanguage() + ".html");
					}
				}
		);
		rootView.findViewById(R.id.linkLeaderBoard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				switchScreen(RatingFragmentsScreen.class);
			}
		});
		// Friends, share, news and about are handled by the host activity, which must be a
		// StartActivity or the cast throws ClassCastException.
		rootView.findViewById(R.id.linkFriends).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				((StartActivity) getActivity()).showFriendsFragment();

			}
		});
		rootView.findViewById(R.id.linkAssets)
				.setOnClickListener(
						new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				showAssetsPopup();

			}
		});
		rootView.findViewById(R.id.linkShare).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						soundNotification(R.raw.sound_button);
						((StartActivity) getActivity()).showShareFragment();
					}
				}
		);

		rootView.findViewById(R.id.userAvatarImageView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						soundNotification(R.raw.sound_button);
						showProfilePopup();
					}
				}
		);

		rootView.findViewById(R.id.buttonAddCoins).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						soundNotification(R.raw.sound_button);
						switchScreen(BillingScreen.class);
					}
				}
		);

		return rootView;
	}

	public void showAssetsPopup(){
		if (assetsPopupWindow == null) {
			assetsPopupWindow = new AssetsPopupWindow(getFragmentsProActivity());
			assetsPopupWindow.setFocusable(true);
		}
		// Shown centred over the view with id include, with no offset.
		assetsPopupWindow
				.showAtLocation(rootView.findViewById(R.id.include), Gravity.CENTER, 0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reading the profile here rather than in onCreateView means each return to this screen
		// picks up the latest stored profile.
		userProfile = BeanStoreManager.getUserProfile();
		Log.w(LOG, "userprofile " + (userProfile == null ? userProfile : userProfile.name + " " +
				(userProfile.getToken() != null)));
		// A missing profile and a profile without a token both count as logged out; in that case
		// none of the views below are filled.
		if (userProfile == null || userProfile.getToken() == null) {
			Log.w(LOG, "user cannot be authorized");

			switchScreen(RegisterScreen.class);
		} else {
			// Authorization is triggered by posting the token as an EventBus event, so it is done
			// by whichever subscriber handles SendAuthMaster.
			EventBus.getDefault().post(new SendAuthMaster(userProfile.getToken()));

			((TextView) rootView.findViewById(R.id.usernameTextView)).setText(userProfile.name);
			((TextView) rootView.findViewById(R.id.currency1TextView)).setText(userProfile.currency1.toString());
			((TextView) rootView.findViewById(R.id.currency2TextView)).setText(userProfile.currency2.toString());
			ImageLoader.getInstance().displayImage(userProfile.avatar, (ImageView) rootView.findViewById(R.id.userAvatarImageView));

			// The thresholds differ: the coins hint appears at 100 or fewer, so 100 shows it and
			// 101 does not, while the gems hint appears only at zero or below. Both hints point at
			// the add-coins button, which opens BillingScreen.
			if (userProfile.currency1 <= 100) {
				HowTosUtility.show(getActivity(), R.string.you_dont_have_coins, R.id.buttonAddCoins);
			}
			if (userProfile.currency2 <= 0) {
				HowTosUtility.show(getActivity(), R.string.you_dont_have_gems, R.id.buttonAddCoins);
			}

			Log.i(LOG, "actualBuildVersion " + ApplicationWrapper.actualVersion);
			// a newer build than this one is available
			if (84 < ApplicationWrapper.actualVersion) {

				// Posted on the root view so the dialog appears 1000 ms after the resume; it is
				// offered again on each later resume while the condition holds.
				rootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						new UpdateReadyDialog(getActivity()).show();
					}
				}, 1000);
			}

		}

	}

	private void showProfilePopup() {
		// The popup is built once with the activity, but each click still requests a fresh public
		// profile.
		if(profilePopupWindow == null) profilePopupWindow = new ProfilePopupWindow(getActivity());
		try {
			// The public profile of the stored user's id is requested; the answer arrives in
			// handleMessage, which moves to the UI thread before touching the popup.
			ApplicationWrapper.getInstance().getProtocol().askPublicUserProfile(
					userProfile.id,
					new UIObjectCallback<UserProfilePublic>() {
						@Override
						public boolean handleMessage(final UserProfilePublic msg) {
							try {
								getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												profilePopupWindow.setProfile(msg);
												// The popup takes its content height and is centred
												// over the activity's root content view, not over
												// this fragment's view.
												profilePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

												View content = getFragmentsProActivity().findViewById(android.R.id.content);
												profilePopupWindow.showAtLocation(content, Gravity.CENTER, 0, 0);
											}
										}
								);
							} catch (Exception e) {
								// Any exception while scheduling the UI work is sent to Analytics,
								// and no popup appears.
								Analytics.sendException(e);
							}
							return false;
						}
					}
			);
		}catch(NullPointerException npe){
			// A NullPointerException thrown while making the request is shown to the user as the
			// no-internet message.
			showToast(R.string.err_no_inet);
		}
	}

	/**
	 * Called by EventBus on the main thread for UserProfile events; only the two balances are
	 * refreshed, while the name and avatar stay as onResume set them.
	 */
	public void onEventMainThread(UserProfile event) {
		((TextView) rootView.findViewById(R.id.currency1TextView))
				.setText(event.currency1.toString());
		((TextView) rootView.findViewById(R.id.currency2TextView))
				.setText(event.currency2.toString());
	}
}
