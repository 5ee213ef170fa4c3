/*
 * Waiting room that lists the players of the current game before it starts and lets the user
 * invite friends. Both onCreate and onResume move to GameActivity when the state is 2. Otherwise
 * onResume registers connector listeners: userJoined adds a row and hides the waiting indicator
 * once the row count reaches the game's users option, userExited removes rows, invite reports the
 * result in a toast, and game_status moves to the game. Each row is a view in a LinearLayout
 * tagged with a ViewHolder that holds the player id. This tag is how duplicate joins are skipped
 * and how leaving players are found. onPause removes these four listeners.
 */
package com.lorlemex.loto.ui.screen.game;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.ObjectCommandListener;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.dialog.InvitePickDialog;
import com.lorlemex.loto.ui.screen.GameEventsAcquiringScreen;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.PickProfile;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.user.UserRelation;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class GamePlayersListActivity extends GameEventsAcquiringScreen
{
	LinearLayout playersList;
	 /**
	  * Holds the shared current-game singleton that this screen reads for players, options and
	  * state.
	  */
	 CurrentGameBean gameBean = CurrentGameBean.getInstance();
	    /**
	     * Null until the first Invite click. It is emptied only in onStop.
	     */
	    ArrayList<BaseUserProfile> friends = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (gameBean.state == 2)
		{
			switchScreen(GameActivity.class);
		}
		else
		{
			

			setContentView(R.layout.activity_playerslistscreen);
			playersList = (LinearLayout)findViewById(R.id.playerslistscreen_listview);
	        findViewById(R.id.buttonInvite).setOnClickListener(new OnClickListener() 
	        {
				
				@Override
				public void onClick(View view)
				{
					soundNotification(R.raw.sound_button);
					// Each click appends every stored user relation to friends before the picker
					// opens.
					if(friends == null)
						friends = new ArrayList<>();
					for(UserRelation ur : BeanStoreManager.getUserRelations())
					{
						friends.add(ur);	
					}
					showFriendsList();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (gameBean.state == 2)
		{
			switchScreen(GameActivity.class);
		}
		else
		{
			

			connector.setObjectListener("userJoined", new ObjectCommandListener<PlayerInfo>() 
			{
				@Override
				public void onCommand(PlayerInfo command)
				{
					addPlayer(command);
					// With users set to 5, for example, the indicator hides when the fifth row is
					// present.
					if (playersList.getChildCount() >= gameBean.getGameOptions().users)
					{
						disableProgressView();
					}
				}

			});

			connector.setObjectListener("userExited", new ObjectCommandListener<PlayerInfo>() 
			{
				@Override
				public void onCommand(PlayerInfo command)
				{
					removePlayer(command.id);
				}

			});

			connector.setGUICommandListener("invite", new JsonCommandListener() 
			{
				@Override
				public void onCommand(JSONObject js)
				{
					String status = (String) js.get("status");
					// A fail status picks a toast by error code, and a missing or unknown code
					// gets the generic invite error. Any other status counts as delivered.
					if ("fail".equals(status))
					{
						String errCode = (String) js.get("code");
						if (errCode == null)
							showToast(R.string.user_invite_error);
						else
							switch (errCode)
							{
							case "no_user":

								showToast(R.string.user_invite_error);
								break;
							case "already":
								showToast(R.string.invited_already);
								break;
							case "internal":
								showToast(R.string.an_error_occured_try_again);
								break;
							case "already_in_game":
								showToast(R.string.already_in_game);
								break;
							default:
								showToast(R.string.user_invite_error);
							}
					}
					else
					{
						showToast(R.string.invite_delivered);
					}
				}
			});

			connector.setGUICommandListener("game_status", new JsonCommandListener()
			{
				public void onCommand(JSONObject js)
				{
					if ((long) (Long) (js.get("state")) == 2)
					{
						switchScreen(GameActivity.class);
					}
				}
			});
			// Results from an earlier game are cleared before the list is built.
			gameBean.gameResults.clear();
			setupList();

			GameOptions gameOptions = gameBean.getGameOptions();
			// The how-to message appears only for private games, and only until the stored flag is
			// set right after it is shown.
			if (!BeanStoreManager.getValue("howto:invitetogame") && gameOptions != null && gameOptions.isPrivate)
			{
				new MessageDialog(this, R.string.how_to_invite_to_game).show();
				BeanStoreManager.setValue("howto:invitetogame", true);
			}
		}
	}

	/**
	 * Stored as each row's tag. The id is what addPlayer and removePlayer match on.
	 */
	static class ViewHolder
	{
		public ImageView imageView;
		public TextView textView;
		public long id;

		public ViewHolder(ImageView image, TextView text, long id)
		{
			imageView = image;
			textView = text;
			this.id = id;
		}
	}

	private void addPlayer(PlayerInfo playerInfo)
	{
		// A linear scan over the rows. A player whose id is already listed is ignored, so each id
		// gets at most one row.
		for (int i = 0; i < playersList.getChildCount(); i++)
		{
			ViewHolder holder = (ViewHolder) playersList.getChildAt(i).getTag();
			if (holder.id == playerInfo.id)
				return;
		}

		RelativeLayout convertView = (RelativeLayout) getLayoutInflater().inflate(R.layout.image_textview_listitem, null);
		TextView textView = (TextView) convertView.findViewById(R.id.textView2);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		convertView.setTag(new ViewHolder(imageView, textView, playerInfo.id));

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.textView.setText(playerInfo.name);
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.imageView);
		playersList.addView(convertView);
	}

	/**
	 * Removes the rows whose tag id equals the given id.
	 */
	private void removePlayer(long id)
	{
		for (int i = 0; i < playersList.getChildCount(); i++)
		{
			View view = playersList.getChildAt(i);
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.id == id)
				playersList.removeView(view);
		}
	}

	public void setupList()
	{

		// Builds rows for every player already known to the bean. If no options exist yet, it
		// creates defaults from the user's speed setting and fixed values.
		for (PlayerInfo player : gameBean.players)
		{
			addPlayer(player);
		}
		if (gameBean.getGameOptions() == null)
		{
			gameBean.setGameOptions(new GameOptions(BeanStoreManager.getUserSettings().speed, 5L, false, "long"));
		}
	}

	public void showFriendsList()
	{
		Log.w(LOG, "showFriendsList");
		// usersForPickForGame is a shared static list that is filled only while it is empty. After
		// that, later calls reuse it as it is, including each entry's earlier flag for whether
		// that friend is already a player.
		if (ApplicationWrapper.usersForPickForGame.size() == 0)
		{
			for (BaseUserProfile bup : friends)
				ApplicationWrapper.usersForPickForGame.add(new PickProfile(bup, gameBean.getPlayerInfo(bup.id) != null));
		}

		// The picker is limited by the game's users option. On selection, invites go only to
		// picked users who are not already players.
		InvitePickDialog dialog = new InvitePickDialog(GamePlayersListActivity.this, ApplicationWrapper.usersForPickForGame, (int) gameBean.getGameOptions().users)
		{
			@Override
			public void onUsersSelected(ArrayList<PickProfile> users)
			{
				Log.i(LOG, "usersSelected " + users.size());
				for (PickProfile pr : users)
					if (gameBean.getPlayerInfo(pr.id) == null)
					{
						connector.sendInviteToGame(pr);
					}
			}
		};
		dialog.show();
	}

	public void disableProgressView()
	{
		findViewById(R.id.waitingPlayersView).setVisibility(View.GONE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(friends != null)
		{
			friends.clear();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		connector.setObjectListener("userJoined", null);
		connector.setObjectListener("userExited", null);
		connector.setGUICommandListener("game_status", null);
		connector.setGUICommandListener("invite", null);
	}

	/**
	 * Back asks for confirmation through the exit dialog instead of leaving at once.
	 */
	@Override
	public void onBackPressed()
	{
		showGameExitDialog();
	}

}
