/*
 * Builds and shows the app's info dialogs one at a time: simple text, currency notice, game
 * invite, gift, friend lists and rating prompt. Most builders inflate a layout, fill it from their
 * arguments, wire button listeners and pass the view to buildFromView. buildFromView first
 * dismisses whatever the static dialog field holds, then stores and shows the new dialog. Button
 * handlers end with closeCurrentDialog, which dismisses that same field, so each dialog shown here
 * is closed through one shared reference. All calls touch views, so they belong on the UI thread.
 */
package com.lorlemex.loto.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.events.billing.Gift;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.ProActivity;
import helpers.PartnerAppInstaller;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.util.Analytics;
import com.lorlemex.util.EmailUtil;
import com.lorlemex.util.Version;
import com.lorlemex.loto.ui.adapter.PlayersSearchListViewAdapter;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;

public class InfoDialogsManager {
	private String LOG = getClass().getSimpleName();
	/**
	 * The dialog currently held, or null. Every builder here writes it, and closeCurrentDialog
	 * dismisses whatever it points to.
	 */
	static AlertDialog dialog;

	/**
	 * Row adapter for plain strings using the message-list row layout; getView keeps the default
	 * ArrayAdapter rendering of each string.
	 */
	private static class FriendsInviteAdapter extends ArrayAdapter<String>
	{
		public FriendsInviteAdapter(Context context, List<String> objects)
		{
			super(context, R.layout.listitem_dialog_messages, objects);
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * Shows a header and body from string resource ids, replacing any open dialog through
	 * buildFromView.
	 */
	public static void createSimpleInfoDialogWithHeaderAndContent(Activity homeScreen, int headerRes, int contentRes) {
		View dialogView = homeScreen.getLayoutInflater().inflate(R.layout.dialog_header_content, null);

		TextView headerView = (TextView) dialogView.findViewById(R.id.dialog_SimpleInfo_textViewHeader);
		headerView.setText(headerRes);
		EditText contentView = (EditText)dialogView.findViewById(R.id.dialog_SimpleInfo_textViewContent);
		contentView.setText(contentRes);

		buildFromView(homeScreen, dialogView);
	}

	/**
	 * Plays the got-it sound, then shows a header, a free-text description and a currency icon.
	 * The OK button is made INVISIBLE, which hides it but keeps its space in the layout. The
	 * dialog is built here rather than in buildFromView, so an earlier dialog is not dismissed
	 * first, though the static field now points to this one. Being cancelable, it closes with the
	 * back key.
	 */
	public static void createCurrencyInfoDialogWithHeaderAndDescription(final ProActivity activity,
																		int headerStringId,
																		String descriptionString,
																		int currencyImageId){
		activity.soundNotification(R.raw.sound_got_it);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_currency, null);
		TextView headerTextView = (TextView) dialogView.findViewById(R.id.headerTextView);
		headerTextView.setText(headerStringId);
		TextView descriptionTextView = (TextView) dialogView.findViewById(R.id.descriptionTextView);
		descriptionTextView.setText(descriptionString);
		ImageView currencyImageView = (ImageView) dialogView.findViewById(R.id.currencyImageView);
		currencyImageView.setImageResource(currencyImageId);

		View buttonOk =	dialogView.findViewById(R.id.buttonOk);
		buttonOk.setVisibility(View.INVISIBLE);
		dialogView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		alertDialogBuilder.setView(dialogView);

		alertDialogBuilder.setInverseBackgroundForced(true);
		alertDialogBuilder.setCancelable(true);
		dialog = alertDialogBuilder.create();
		dialog.show();
	}

	/**
	 * No listeners are wired, so this text-and-spinner dialog stays until closeCurrentDialog,
	 * another builder here, or a back press closes it.
	 */
	public static void createSimpleInfoDialogWithContentAndSpinner(Activity homeScreen, int contentRes) {
		View dialogView = homeScreen.getLayoutInflater()
				.inflate(R.layout.dialog_spinner_and_textview, null);

		TextView contentView = (TextView)dialogView.findViewById(R.id.animatedpopup_textView);
		contentView.setText(contentRes);

		buildFromView(homeScreen, dialogView);
	}

	/**
	 * Maps a speed value to one of the first four labels in game_speed_variants. 7500, 5000, 3500
	 * and 2300 pick entries 0 to 3, and any other value falls back to entry 2, so 4000 shows the
	 * same label as 3500. The array needs at least four entries.
	 */
	private static String getSpeedLabel(int speed, Context activity)	{
		String[] arr = activity.getResources().getStringArray(R.array.game_speed_variants);
		String result;
		switch (speed) {
			case 7500:
				result = arr[0];
				break;
			case 5000:
				result = arr[1];
				break;
			case 3500:
				result = arr[2];
				break;
			case 2300:
				result = arr[3];
				break;
			default:
				result = arr[2];
		}
		return result;
	}

	/**
	 * Shows an incoming game invite: sender avatar and name, the bet with a coin icon when
	 * currencyType is 0 and a crystal icon otherwise, and the speed label. A prize line is added
	 * only when winner_take_all is set. Accept asks the shared connector to join the invite's
	 * room; Decline only closes.
	 */
	public static void gameInviteDialog(final Activity activity, final IamInvited event) {
		// build dialog
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_invited, null);
		ImageView avatarImageView = (ImageView) dialogView.findViewById(R.id.avatarImageView);
		ImageLoader.getInstance().displayImage(event.srcAvatar, avatarImageView);
		((TextView) dialogView.findViewById(R.id.usernameTextView)).setText(event.srcName);
		((TextView)dialogView.findViewById(R.id.betTextView)).setText(activity.getString
				(R.string.new_game_screen_bet) + " " + event.bet);
		String options = activity.getString(R.string.new_game_screen_speed) + " " + getSpeedLabel(
				(int) event.options.speed, activity);
		if (event.options.winner_take_all)
			options += "\n" + activity.getString(R.string.new_game_screen_prizes) + " " + activity.getString(R.string.new_game_screen_prizes_no);

		View currencyImageView = dialogView.findViewById(R.id.currencyImageView);
		currencyImageView.setBackgroundResource(event.currencyType == 0 ? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);
		((TextView)dialogView.findViewById(R.id.betTextView)).setText("" + event.bet);
		((TextView)dialogView.findViewById(R.id.optionsTextView)).setText(options);
		dialogView.findViewById(R.id.gameModeTextView).setVisibility(event.options.isShort ? View.VISIBLE : View.GONE);

		dialogView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LotoGameConnector.getDefault().connectToGame(event.connUrl, event.room);
			}
		});

		dialogView.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCurrentDialog();
			}
		});

		buildFromView(activity, dialogView);

		// Runs after the dialog is shown. If the invite points at the connector's current URI but
		// the connection is down, it calls connect(); a different URI leaves the connector alone.
		LotoGameConnector connector = LotoGameConnector.getDefault();
		Log.i("IamInvitedDialog", "connected=" + connector.isConnected() + " " + event.connUrl.equals(connector.getCurrentWsUri()));
		if ((event.connUrl.equals(connector.getCurrentWsUri()) && !connector.isConnected()))
		{
			Log.i("IamInvitedDialog", "not connected");
			connector.connect();
		}
	}

	/**
	 * Shows a received gift: sender avatar and name, and the count after a leading space. The icon
	 * is a coin when itemsType is 1 and a crystal for any other value. OK only closes.
	 */
	public static void giftAcquiredDialog(final Activity activity, Gift event) {
		// build dialog
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_gift, null);
		ImageView avatarImageView = (ImageView) dialogView.findViewById(R.id.avatarImageView);
		ImageLoader.getInstance().displayImage(event.srcAvatar, avatarImageView);

		((TextView) dialogView.findViewById(R.id.usernameTextView)).setText(event.srcName);
		((TextView) dialogView.findViewById(R.id.currencyTextView)).setText(" " + event.count);

		View currencyImageView = dialogView.findViewById(R.id.currencyImageView);
		currencyImageView.setBackgroundResource(event.itemsType == 1 ? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);


		dialogView.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCurrentDialog();
			}
		});

		buildFromView(activity, dialogView);
	}

	/**
	 * Shows the friends dialog with its progress view visible, then sends a VK friends.get
	 * request, starting VK login first when no session exists. The complete, failed-attempt and
	 * error callbacks each log and hide the progress view.
	 */
	public static void loadVkFriendsDialog(final Activity activity)
	{
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_load_friends, null);
		final View progressView = dialogView.findViewById(R.id.progress_view);
		progressView.setVisibility(View.VISIBLE);
		ArrayList<String> data = new ArrayList<String>();
		ArrayAdapter<String> messagesAdapter = new FriendsInviteAdapter(activity, data);

		ListView messageListView = (ListView) dialogView.findViewById(R.id.dataListview);
		messageListView.setAdapter(messagesAdapter);
		buildFromView(activity, dialogView);

		VKRequest request = new VKRequest("friends.get");
		VKSdk.initialize(activity);
		if (!VKSdk.isLoggedIn())
		{
			VKSdk.login(activity);
		}
		request.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				Log.i("VK", response.toString());
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				super.attemptFailed(request, attemptNumber, totalAttempts);
				Log.i("VK", "attemptFailed");
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onError(VKError error) {
				super.onError(error);
				Log.i("VK", "onError "+error.toString());
				progressView.setVisibility(View.GONE);
			}
		});
	}


	/**
	 * The users to pick from, a row each with avatar and name; a tap goes to the listener, which
	 * closes the dialog with closeCurrentDialog.
	 */
	public static void friendsListViewDialog(Activity activity, ArrayList<BaseUserProfile> users,
											 AdapterView.OnItemClickListener listener) {
		// Uses the same layout as loadVkFriendsDialog, but the data is given. The progress view is
		// hidden at once, and rows come from PlayersSearchListViewAdapter over users.
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_load_friends, null);
		dialogView.findViewById(R.id.progress_view).setVisibility(View.GONE);
		ListView listView = (ListView) dialogView.findViewById(R.id.dataListview);
		listView.setAdapter(new PlayersSearchListViewAdapter(activity, users));
		listView.setOnItemClickListener(listener);
		buildFromView(activity, dialogView);
	}

	public static void setCurrentDialog(androidx.appcompat.app.AlertDialog alertDialog)
	{
	}

	/**
	 * Offers rating or feedback, and counts one game through incGamesCount each time it is shown.
	 * Rate counts once more, closes, sends an analytics event, marks rating clicked and opens the
	 * store page for this app's package. Feedback sends an analytics event, marks rating clicked
	 * and closes. It then starts an email whose text joins the package name, "feedback", the app
	 * version and the user id with slashes, passing the reports_email resource.
	 */
	public static void ratingDialog(final Activity activity)
	{
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_rating, null);

		View view = dialogView.findViewById(R.id.buttonRate);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeanStoreManager.incGamesCount();
				closeCurrentDialog();
				Analytics.sendGAEvent("global", "rating_click");
				BeanStoreManager.setRatingClicked(true);
				PartnerAppInstaller.openStorePage(activity, activity.getPackageName());
			}
		});

		dialogView.findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.sendGAEvent("global", "feedback");
				BeanStoreManager.setRatingClicked(true);
				closeCurrentDialog();
				EmailUtil.sendEmail(activity, activity.getPackageName() + "/feedback/" + Version.get() + "/" +
						BeanStoreManager.getUserProfile().id, R.string.reports_email);
			}
		});

		buildFromView(activity, dialogView);

		BeanStoreManager.incGamesCount();
	}

	/**
	 * Returns true when a dialog was held and false when the field was already null. If dismiss
	 * throws, the exception message goes to analytics, but the field is still cleared and true
	 * returned.
	 */
	public static boolean closeCurrentDialog()
	{
		boolean hidden = false; // dismiss happened
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Analytics.sendGAEvent("exception", e.getMessage());
			}
			dialog = null;
			hidden = true;
		}
		return hidden;
	}

	/**
	 * Closes any current dialog so that only one is tracked. It then creates a cancelable dialog
	 * around the view, stores it and shows it. A BadTokenException from show, raised when the
	 * activity's window can no longer host it, is reported to analytics rather than passed to the
	 * caller. The field still points to that dialog until the next close.
	 */
	private static void buildFromView(Activity activity, View dialogView) {
		closeCurrentDialog();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(dialogView);

		alertDialogBuilder.setInverseBackgroundForced(true);
		alertDialogBuilder.setCancelable(true);
		dialog = alertDialogBuilder.create();

		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			Analytics.sendException(e);
		}
	}

}
