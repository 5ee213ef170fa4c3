/*
 * Base activity for game screens that moves the user between the game, player-list and new-game
 * screens, using the shared gameBean state and commands from the server. onCreate redirects when
 * the state is 2 or 1. onResume registers handlers on the connector for start_ok, room_join_ok,
 * ad_load and join_error, and onPause sets them back to null, so these commands are handled only
 * while the screen is in front. Subclasses override the onJoinErrorNoRoom hook and use
 * returnToPrevActivity and showGameExitDialog for leaving a game.
 */
package com.lorlemex.loto.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.ui.dialog.GameExitDialog;
import com.lorlemex.loto.ui.screen.game.GameActivity;
import com.lorlemex.loto.ui.screen.game.GamePlayersListActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.util.ads.AdManager;
import com.lorlemex.util.Analytics;

import org.json.simple.JSONObject;

public class GameEventsAcquiringScreen extends ProActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(LOG, "onCreate");
		if (gameBean.state == 2)
		{
			// The class check stops a screen that is already the target from switching to itself
			// again.
			if (!this.getClass().equals(GameActivity.class))
				switchScreen(GameActivity.class);
		}
		else if (gameBean.state == 1)
		{
			if (!this.getClass().equals(GamePlayersListActivity.class))
				switchScreen(GamePlayersListActivity.class);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(LOG, "onResume");
		
		
		
		connector.setGUICommandListener("start_ok", new JsonCommandListener()
		{
			public void onCommand(JSONObject js)
			{
				switchScreen(GameActivity.class);
			}
		});
		
		connector.setGUICommandListener("room_join_ok", new JsonCommandListener()
		{
			@Override
			public void onCommand(JSONObject js)
			{
				closePopup();
				Log.i(LOG, js.toJSONString());
				// A join that carries an id goes to the game when the reported state is 2, and to
				// the player list otherwise. A join without an id goes back only when a game was
				// under way locally, there are no results and the current game id is 0. In that
				// case the bean is cleared first.
				if (js.get("id") != null)
				{
					if ((int) (long) (Long) (js.get("state")) == 2)
					{
						switchScreen(GameActivity.class);
					}
					else
					{
						switchScreen(GamePlayersListActivity.class);
					}
				}
				else
				{
					if (gameBean.state != 0)
					{
						if (gameBean.gameResults.size() == 0 && gameBean.getCurrentGameId() == 0l)
						{
							gameBean.clear();
							returnToPrevActivity();
						}
					}
				}
			}
		});
		
		connector.setGUICommandListener("ad_load", new JsonCommandListener()
		{
			@Override
			public void onCommand(JSONObject js)
			{
				AdManager.getInstance().prepareInterstitial(AdManager.resultScreenAd);
			}
		}
		);
		connector.setGUICommandListener("join_error", new JsonCommandListener()
		{
			public void onCommand(JSONObject js)
			{
				// Only no_room triggers the subclass hook. Any code other than the three listed is
				// ignored silently.
				switch ((String) js.get("code"))
				{
				case "no_room":
					showToast(R.string.error_while_joining_to_room);
					onJoinErrorNoRoom();
					break;
				case "no_places":
					showToast(R.string.error_while_joining_to_room);
					break;
				case "no_coins":
					showToast(R.string.not_enough_points);
					break;
				}
			}
		});
	}
	
	/**
	 * Empty by default; subclasses override it to react when the room they tried to join does not
	 * exist.
	 */
	protected void onJoinErrorNoRoom()
	{

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(LOG, "onPause");
		// Removes the listeners registered in onResume so a paused screen no longer reacts to
		// commands.
		connector.setGUICommandListener("start_ok", null);
		connector.setGUICommandListener("join_error", null);
		connector.setGUICommandListener("room_join_ok", null);
		connector.setGUICommandListener("ad_load", null);
		connector.setGUICommandListener("ad_load", null);
	}

	protected void returnToPrevActivity()
	{
		// The stored return intent is used once and then cleared, so the next return falls back to
		// the new-game screen.
		Intent retActivityIntent = gameBean.returnActivityIntent;
		if (retActivityIntent != null)
		{
			startActivity(retActivityIntent);
			gameBean.returnActivityIntent = null;
		}
		else
		{
			switchScreen(NewGameScreenActivity.class);
		}
	}

	/**
	 * Confirming sends the exit command to the server before leaving the screen; cancelling only
	 * closes the dialog.
	 */
	public void showGameExitDialog()
	{
		final GameExitDialog dialog = new GameExitDialog();
		AlertDialog alertDialog = dialog.createModalDialog(this, new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.hideModalDialog();
				soundNotification(R.raw.sound_check);
				Analytics.sendGAEvent("game", "exit");
				connector.sendGameExitCommand();
				returnToPrevActivity();
			}
		}, new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				soundNotification(R.raw.sound_check);
				dialog.hideModalDialog();
			}
		});
		alertDialog.show();
	}
	
    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, so the flag
     * stays false in that case.
     */
    protected boolean appInstalled(String packageName) {
    	   boolean app_installed = false;
    	   try { getPackageManager().getApplicationInfo(packageName, 0); app_installed = true;
    	   }
    	   catch (PackageManager.NameNotFoundException exception) {
    	   }
    	   return app_installed;
    	}

}
