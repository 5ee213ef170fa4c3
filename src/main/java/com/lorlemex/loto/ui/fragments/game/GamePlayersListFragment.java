package com.lorlemex.loto.ui.fragments.game;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.UserJoined;
import com.lorlemex.loto.events.game.FriendInvite;
import com.lorlemex.loto.events.game.PlayersInGame;
import com.lorlemex.loto.ui.adapter.PlayersListViewAdapter;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.user.UserRelation;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Lobby list of players in the current game. The waiting indicator is hidden once five or more
 * players are present.
 */
public class GamePlayersListFragment extends EventBusObservableFragment {
    View rootView;

    private String LOG = this.getClass().getSimpleName();
    PlayersListViewAdapter adapter;
    private ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
    CurrentGameBean gameBean = CurrentGameBean.getInstance();

    /**
     * Friends are built lazily on the first invite tap and dropped in onStop, so the next tap
     * after a restart reloads them.
     */
    ArrayList<BaseUserProfile> friends = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_playerslistscreen, container,
                false);
        Log.i(LOG, "onCreateView");

        GridView lv = (GridView) rootView.findViewById(R.id.playerslistscreen_listview);
        rootView.findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
                if (friends != null) {
                    showFriendsList();
                } else {
                    friends = new ArrayList<>();
                    for (UserRelation userRelation : BeanStoreManager.getUserRelations())
                        friends.add(userRelation);
                    showFriendsList();
                }
            }
        });
        adapter = new PlayersListViewAdapter(getActivity(), players);
        lv.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG, "onResume");
        setupList();
        GameOptions gameOptions = gameBean.getGameOptions();
        // The invite how-to is shown at most once, and only for private games.
        if (!BeanStoreManager.getValue("howto:invitetogame") && gameOptions != null && gameOptions.isPrivate) {
            new MessageDialog(getActivity(), R.string.how_to_invite_to_game).show();
            BeanStoreManager.setValue("howto:invitetogame", true);
        }
    }

    public void setupList() {
        Log.w(LOG, "setupList " + gameBean.players.size());

        players.clear();
        players.addAll(gameBean.players);

        adapter.notifyDataSetChanged();
        // With no options set yet, defaults are installed from the user's speed setting.
        if (gameBean.getGameOptions() == null) {
            gameBean.setGameOptions(new GameOptions(BeanStoreManager.getUserSettings().speed, 5, false, "long"));
        }
        // Five players is the threshold used everywhere here for hiding the waiting view.
        if (players.size() >= 5) {
            disableProgressView();
        }
    }

    public void showFriendsList() {
        Log.w(LOG, "showFriendsList");
        final ArrayList<BaseUserProfile> list;
        // Chat users come first, then friends. The list must stay final because the click listener
        // indexes into it by position.
        if (ApplicationWrapper.usersFromChat == null) {
            list = friends;
        } else {
            list = new ArrayList<>();
            list.addAll(ApplicationWrapper.usersFromChat);
            list.addAll(friends);
        }
        InfoDialogsManager.friendsListViewDialog(getActivity(), list, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseUserProfile item = list.get(position);
                // The invite is posted by the selected profile's id, and the dialog is then
                // closed.
                EventBus.getDefault().post(new FriendInvite(item.id));
                InfoDialogsManager.closeCurrentDialog();
            }
        });
    }

    public void disableProgressView() {
        rootView.findViewById(R.id.waitingPlayersView).setVisibility(View.GONE);
    }

    public void onEventMainThread(UserJoined bean) {
        Log.w(LOG, "onEventMainThread UserJoined " + adapter.getCount());
        // Adds through the adapter, which also appends to the backing players list.
        adapter.add(bean.data);
        if (adapter.getCount() >= 5) {
            disableProgressView();
        }
    }

    public void onEventMainThread(PlayersInGame event) {
        Log.w(LOG, "onEventMainThread PlayersInGame " + event.players.size());
        // A full roster event replaces the current list instead of merging with it.
        adapter.clear();
        adapter.addAll(event.players);
        if (adapter.getCount() >= 5) {
            disableProgressView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        players.clear();
        if (friends != null) {
            friends.clear();
            friends = null;
        }
    }
}
