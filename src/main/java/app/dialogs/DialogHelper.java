/*
 * Static helpers that build one-off AlertDialogs from layouts: a spinner, a game invitation, a
 * received gift and a rating prompt. Each helper inflates and fills its view, wires its buttons
 * and passes the view to showDialog. showDialog first dismisses whatever currentDialog holds, so
 * only the newest helper dialog is tracked. Buttons that just close call dismissCurrent, which
 * also clears the tracked reference.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.user.UserSession;
import com.lorlemex.loto.R;
import game.GameRecord;
import model.DataRecord;
import net.garrobex.GameClient;
import settings.DeviceSettings;
import helpers.PartnerAppInstaller;
import com.lorlemex.util.EmailUtil;
import util.Logger;
import util.VersionInfo;

public class DialogHelper {

	/**
	 * The dialog these helpers last showed, or null; every show method shares it and only
	 * dismissCurrent clears it.
	 */
	static AlertDialog currentDialog;
	
	private static void showDialog(Activity context, View view)
	{
		// Closing the previous dialog first keeps currentDialog pointing at the one on screen.
		DialogHelper.dismissCurrent();
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setInverseBackgroundForced(true);
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		currentDialog = alertDialog;

        // show throws BadTokenException when the activity's window token is no longer valid. The
        // error is logged and the dialog stays tracked, so the next dismissCurrent still clears
        // it.
        try {
            alertDialog.show();
        } catch(WindowManager.BadTokenException ex){
            Logger.logException(ex);
        }
	}

	/**
	 * Returns false when nothing is tracked and true otherwise. Errors from dismiss are only
	 * logged, and the reference is cleared either way.
	 */
	public static boolean dismissCurrent() {
		
		if (currentDialog == null)
			return false;
		
		try {
			currentDialog.dismiss();
		} catch (Exception e) {
			Logger.logInfo("exception", e.getMessage());
		}
		
		currentDialog = null;
		return true;
	}
	
	public static void showSpinner(final Activity context, int text)
    {
    	View view = context.getLayoutInflater().inflate(R.layout.dialog_spinner_and_textview, null);
    	
    	TextView textView = (TextView) view.findViewById(R.id.animatedpopup_textView);
    	// text is a string resource id, not literal text.
    	textView.setText(text);
    	
    	showDialog(context, view);
    }
    	
    public static void showInvite(final Activity context, final GameRecord game)
    {
    	View view = context.getLayoutInflater().inflate(R.layout.dialog_invited, null);
    	
    	UiUtils.setHtmlText(game.srcName, (TextView)view.findViewById(R.id.usernameTextView));
    	((TextView) view.findViewById(R.id.betTextView)).setText(context.getString(R.string.new_game_screen_bet) + " " + game.bet);
    	
    	// The speed line always appears; the prizes line is added only for winner-take-all games.
    	String line = context.getString(R.string.new_game_screen_speed) + " " + UiUtils.getSpeedName((int)game.options.speed,context);
    	if(game.options.winner_take_all)
    		line += "\n" + context.getString(R.string.new_game_screen_prizes) + " " + context.getString(R.string.new_game_screen_prizes_no);

    	ImageLoader.getInstance().displayImage(game.srcAvatar, (ImageView)view.findViewById(R.id.avatarImageView));
    	
    	// currencyType 0 chooses the coin icon; any other value chooses the crystal.
    	view.findViewById(R.id.currencyImageView).setBackgroundResource(game.currencyType == 0 ? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);
		((TextView)view.findViewById(R.id.betTextView)).setText(game.bet + "");
		((TextView)view.findViewById(R.id.optionsTextView)).setText(line);	
		TextView gameMode = ((TextView)view.findViewById(R.id.gameModeTextView));
		// The mode row is hidden when the game has no mode, so no empty label is left.
		if(game.options.mode != null) {
			gameMode.setVisibility(View.VISIBLE);
			gameMode.setText(context.getString(R.string.game_mode) + " " + UiUtils.getModeName(game.options.mode,context));
		}
		else gameMode.setVisibility(View.GONE);
		
    	view.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accept connects to the invited game's server URL and game id; the dialog itself
				// is not dismissed here.
				GameClient.getInstance().connectToGame(game.connUrl, game.gameId);
			}    		
    	});
    	view.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 DialogHelper.dismissCurrent();
			}    		
    	});
    	
    	showDialog(context, view);
    	
    	GameClient client = GameClient.getInstance();
    	Log.i("IamInvitedDialog", "connected=" + client.isConnected() + " " + game.connUrl.equals(client.getWsUrl()));
    	// Reconnects only when the invite's server is the URL the client already uses but the
    	// connection is down, so Accept has a live link.
    	if (game.connUrl.equals(client.getWsUrl()) && !client.isConnected()) {
    		Log.i("IamInvitedDialog", "not connected");
    		client.reconnect();
 		}
    }
    
    public static void showGift(Activity context, DataRecord record)
    {
    	View view = context.getLayoutInflater().inflate(R.layout.dialog_gift, null);
    	
    	ImageLoader.getInstance().displayImage(record.srcAvatar, (ImageView)view.findViewById(R.id.avatarImageView));
    	UiUtils.setHtmlText(record.srcName, (TextView)view.findViewById(R.id.usernameTextView));
    	((TextView)view.findViewById(R.id.currencyTextView)).setText(" " + record.count);
    	// itemsType 1 chooses the coin icon; any other value chooses the crystal.
    	view.findViewById(R.id.currencyImageView).setBackgroundResource(record.itemsType == 1 ? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);
 
    	view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.dismissCurrent();
			}    		
    	});

    	showDialog(context, view);
    }
    
    public static void showRating(final Activity context)
    {
    	View view = context.getLayoutInflater().inflate(R.layout.dialog_rating, null);
    	// Both buttons mark the user as rated and close the dialog before leaving the app. Rate
    	// opens the store page for this package; Feedback sends an email whose text joins the
    	// package name, version name and user id.
    	view.findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSession.incrementWinCount();
				DialogHelper.dismissCurrent();
				Logger.logInfo("global", "rating_click");
				UserSession.setRated(true);
				PartnerAppInstaller.openStorePage(context, context.getPackageName());
			}    		
    	});
    	view.findViewById(R.id.buttonFeedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo("global", "feedback");
				UserSession.setRated(true);
				DialogHelper.dismissCurrent();
				EmailUtil.sendEmail(context, context.getPackageName() + "/feedback/"
						+ VersionInfo.getVersionName() + "/"
						+ DeviceSettings.currentUserId(), R.string.reports_email);
			}    		
    	});

    	showDialog(context, view);
    	// The win count is incremented each time the prompt is shown, and again on a Rate click.
    	UserSession.incrementWinCount();
    }
}
