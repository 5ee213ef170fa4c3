/*
 * Base activity for the app's menu screens. While a screen is in the foreground, it registers
 * handlers on the shared `client` for these server messages and events: game start, room join
 * success, join errors, ad loads and bonus games. `onPause` clears every one of them, so only the
 * resumed screen reacts. Subclasses customise join outcomes by overriding `openGame`,
 * `onNoRoomError` and `onJoinedWithoutId`. The class also provides helpers for checking an
 * installed package, uploading the push token, showing a reward dialog and confirming an exit.
 */
package com.lorlemex.loto.ui.screen;

import org.json.simple.JSONObject;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import app.dialogs.BonusGameDialog;
import dialogs.ConfirmDialog;
import app.dialogs.CurrencyDialog;

import app.ui.BaseGameActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.game.GameActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;

import game.GameSummary;
import net.garrobex.DataCallback;
import net.garrobex.CommandHandler;

import com.lorlemex.loto.util.ads.AdManager;

import settings.DeviceSettings;

import util.Logger;

public class BaseScreenActivity extends BaseGameActivity {
    /**
     * Asks the package manager for the package's info; `NameNotFoundException` is the only way
     * absence is detected.
     */
    protected boolean isAppInstalled(String packageName) {
        try {
            this.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

	/**
	 * Fetches the Firebase instance id asynchronously. The failure listener only prints the stack
	 * trace. The complete listener also runs on failure, so it checks `isSuccessful` and returns
	 * after a warning. On success the token is saved locally before it is sent to the server.
	 */
	protected void uploadFcmToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						e.printStackTrace();
					}
				})
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w(tag, "getInstanceId failed", task.getException());
							return;
						}

						String token = task.getResult().getToken();
						DeviceSettings.saveFcmToken(token);
						client.sendPushToken(token);
                    }
                });
	}


	/**
	 * Called by the `room_join_ok` handler when the reply carries an id; subclasses may override
	 * it.
	 */
	protected void openGame(long id)
	{
		openScreen(GameActivity.class);
	}

	/**
	 * Hook run after the "no_room" toast; it does nothing by default.
	 */
	protected void onNoRoomError()
	{

	}
	/**
	 * Hook run when a `room_join_ok` reply has no "id" key; it does nothing by default.
	 */
	protected void onJoinedWithoutId()
	{

	}

	/**
	 * Restarts the activity a game left behind, then clears the field so the next call falls
	 * through to the new-game screen.
	 */
	protected void resumeOrStartGame() {
		if (currentGame.returnActivityIntent != null) {
			startActivity(currentGame.returnActivityIntent);
			currentGame.returnActivityIntent = null;
		}
		else
			openScreen(NewGameScreenActivity.class);
	}


	protected void showCrystalReward(long amount, int icon) {
		CurrencyDialog currencyDialog = new CurrencyDialog(this,amount,icon);
		currencyDialog.show();
		Window window = currencyDialog.getWindow();
		// Sized after `show()`, to 70% of `screenWidth`; for example, 1080 px gives 756 px wide.
		window.setLayout((int)(screenWidth*0.7), ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * On confirmation, logs the exit, tells the server to leave the game, then returns to a
	 * pending game or the new-game screen.
	 */
	public void showExitDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog(this) {

			@Override
			public void onConfirm() {
				Logger.logInfo("game","exit");
				client.exitGame();
				resumeOrStartGame();
			}
		};
		confirmDialog.show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag,"onCreate");


	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(tag,"onPause");
		// Each name cleared here matches one registered in `onResume`; clearing them stops a
		// paused screen from handling replies meant for the next one.
		client.setMessageHandler("start_ok",null);
		client.setMessageHandler("join_error", null);
		client.setMessageHandler("ad_load", null);
		client.setEventConsumer("BonusGame",null);
		client.setMessageHandler("room_join_ok",null);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag,"onResume");
        client.setMessageHandler("start_ok", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                openScreen(GameActivity.class);
            }
        });
        client.setMessageHandler("ad_load", new CommandHandler() {

            @Override
            public void handle(JSONObject result) {

                AdManager.getInstance().showAd();


            }
        });
		client.setMessageHandler("join_error", new CommandHandler() {
			@Override
			public void handle(JSONObject data) {
                // Codes outside these four cases are ignored. "no_places" and "waiting_reserved"
                // show the same message.
                String code = (String) data.get("code");
 				switch (code)
				{
					case "no_room":

						toastResource(R.string.error_while_joining_to_room);
						BaseScreenActivity.this.onNoRoomError();
						break;
					case "no_coins":
						toastResource(R.string.not_enough_points);
						break;
					case "no_places":
						toastResource(R.string.room_has_no_places);
						break;
					case "waiting_reserved":
						toastResource(R.string.room_has_no_places);
						break;
				}
			}
		});

		client.setEventConsumer("BonusGame", new DataCallback<GameSummary>() {
			@Override
			public void onData(GameSummary g) {
				// Any open dialog is closed first. The new one is kept in `currentDialog` so a
				// later `dismissDialog` can close it.
				dismissDialog();
				 currentDialog = new BonusGameDialog(BaseScreenActivity.this,g);
				currentDialog.show();

			}
		});
		client.setMessageHandler("room_join_ok", new CommandHandler() {
			@Override
			public void handle(JSONObject data) {
			BaseScreenActivity.this.dismissDialog();
				Log.i(tag, data.toJSONString());
				// The id is cast to `Long` before it is passed to `openGame`.
				if (data.containsKey("id"))
					BaseScreenActivity.this.openGame((Long) data.get("id"));
				else
					BaseScreenActivity.this.onJoinedWithoutId();
			}
		});

	}

}
