/*
 * Offers share buttons: each plays the button sound, logs a "sharing" analytics event naming its
 * target, and hands the share text to PartnerAppInstaller for that network. The review button
 * opens this app's store page instead. The share text is the share_text string followed, on a new
 * line, by the market URL from the host activity.
 */
package com.lorlemex.loto.ui.fragments.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.util.Analytics;

import helpers.PartnerAppInstaller;

public class ShareFragment extends EventBusObservableFragment {
	private String LOG = getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_share, container, false);

		rootView.findViewById(R.id.linkFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				Analytics.sendGAEvent("sharing", "facebook");
				PartnerAppInstaller.shareToFacebook(getActivity(), getShareText());
			}
		});
		rootView.findViewById(R.id.linkVkontakte).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				Analytics.sendGAEvent("sharing", "vkontakte");
				PartnerAppInstaller.shareToVkontakte(getActivity(), getShareText());
			}
		});
		rootView.findViewById(R.id.linkWhatsApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				Analytics.sendGAEvent("sharing", "whatsapp");
				PartnerAppInstaller.shareToWhatsApp(getActivity(), getShareText());
			}
		});
		rootView.findViewById(R.id.linkOdnoklassniki).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				Analytics.sendGAEvent("sharing", "odnoklassniki");
				PartnerAppInstaller.shareToOdnoklassniki(getActivity(), getShareText());
			}
		});

		rootView.findViewById(R.id.linkReview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				Analytics.sendGAEvent("sharing", "review");
				share_PlayMarket();
			}
		});

		return rootView;
	}

	private String getShareText() {
		// Needs the host to be a FragmentsProActivity, since the market URL comes from it.
		return getString(R.string.share_text) + "\n" + getFragmentsProActivity().getMarketUrl();
	}

	private Intent rateIntentForUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getContext().getPackageName())));
		// These flags keep the store page out of this app's history and let it open as a separate
		// task. From Lollipop on it becomes a new document; older versions use the deprecated
		// clear-when-task-reset flag instead.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			//noinspection deprecation
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}
		intent.addFlags(flags);
		return intent;
	}

	/**
	 * Tries the market: scheme first; if no installed activity can handle it, startActivity throws
	 * ActivityNotFoundException and the same page is opened by its web URL.
	 */
	public void share_PlayMarket() {
		try {
			Intent rateIntent = rateIntentForUrl("market://details");
			startActivity(rateIntent);
		} catch (ActivityNotFoundException e) {
			Intent rateIntent = rateIntentForUrl("http://play.google.com/store/apps/details");
			startActivity(rateIntent);
		}
	}
}
