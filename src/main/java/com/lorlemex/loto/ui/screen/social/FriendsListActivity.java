/*
 * Shows the player's friend relations in a grid and lets them search other users by name,
 * switching the screen between a friends grid and a search-results grid. Relations are read from
 * UserSession and redrawn by showUserRelations whenever FriendsApi reports a sync or a removal.
 * Search results arrive asynchronously through the "search_user" message handler, which onResume
 * registers and onPause removes. The results are paged with lastUserId as a cursor. Tapping an
 * entry opens a profile dialog, long-pressing a friend asks to cancel the friendship, and
 * RelationsAdapter draws each relation either as a pending request or with a button leading to
 * MessagesActivity.
 */
package com.lorlemex.loto.ui.screen.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.UserProfileTinyAdapter;
import app.dialogs.MessageDialog;
import app.http.ApiCaller;
import app.ui.UiUtils;
import app.ui.popup.ProfileDialog;
import app.user.ConversationCache;
import app.user.UserSession;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserRelation;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.lorlemex.loto.util.beans.JsonBeanFactory;

import java.util.ArrayList;

import net.garrobex.CommandHandler;

import settings.DeviceSettings;

import api.FriendsApi;

public class FriendsListActivity extends BaseScreenActivity {
    /**
     * Used only as the log tag for this screen.
     */
    private String className = getClass().getSimpleName();

    GridView searchGrid;
    GridView friendsGrid;
    Button loadMoreButton;
    SearchView searchView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Paging cursor for user search: Integer.MAX_VALUE is the first-page value, and each non-empty
     * result page replaces it with the id of its last user, so the next request continues after
     * that user.
     */
    long lastUserId = Integer.MAX_VALUE;
    /**
     * Last submitted, trimmed query, kept so the load-more button can ask for the next page of the
     * same search.
     */
    String searchQuery = null;
    /**
     * Created lazily on the first profile tap and reused afterwards.
     */
    ProfileDialog profileDialog;
    private View emptyView;
    private RelationsAdapter friendsAdapter;
    private UserProfileTinyAdapter searchAdapter;

    /**
     * Passes the refresh flag through to FriendsApi.syncFriends: onResume uses false, while
     * pull-to-refresh and a relation change use true. On success the grid is rebuilt and the
     * spinner stopped on the UI thread; on failure the spinner stops and an error toast is shown.
     */
    private void loadFriends(boolean refresh) {
        FriendsApi.syncFriends(refresh, new ApiCaller.ResponseCallback<ArrayList>() {
            @Override
            public void onSuccess(ArrayList value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list delivered to onSuccess is not used; showUserRelations rebuilds
                        // the grid from UserSession.readRelations instead.
                        showUserRelations();
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int establishedErrorCode) {
                swipeRefresh.setRefreshing(false);
                toastResource(R.string.error_while_syncing_friends_list);
            }
        });
    }

    private void showProfile(long userId, View anchorView) {
        Log.i(className,"show profile of user "+userId);

        if(profileDialog==null) {
            // The dialog is stored in both profileDialog and the inherited profilePopup. Its
            // override closes it after any relation change and forces a friends resync, so the
            // grid shows the new relation.
            profilePopup = profileDialog = new ProfileDialog(this) {
                @Override
                public void onRelationChanged(long userId, Integer errorCode) {
                    super.onRelationChanged(userId, errorCode);
                    dismiss();
                    loadFriends(true);
                }
            };
        }
        openProfile(userId);
    }

    private void confirmCancelFriendship(final BaseUserProfile profile) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The friend's name is put in with a literal replace of "%s" rather than through format
        // arguments.
        adb.setMessage(getString(R.string.sure_to_cancel_friendship).replace("%s", profile.name));
        adb.setPositiveButton(R.string.yes, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // After a successful removal the grid is redrawn from the session store; a
                        // failure only shows a retry toast.
                        FriendsApi.removeFriend(profile.id, new ApiCaller.ResponseCallback<ArrayList>() {
                            @Override
                            public void onSuccess(ArrayList value) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showUserRelations();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int establishedErrorCode) {
                                toastResource(R.string.an_error_occurred_try_again);
                            }
                        });

                    }

                });

        // The "no" button does nothing beyond closing the dialog.
        adb.setNegativeButton(R.string.no, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }

                });
        adb.setCancelable(true);
        adb.show();

    }

    /**
     * Switches the screen back to friends mode: it rebuilds the friends adapter, toggles the empty
     * view, shows the swipe layout and hides the search grid and the load-more button. It is
     * reached from resume, a successful sync or removal, the back key, the search close button and
     * clearing the query.
     */
    private void showUserRelations() {
        // The adapter is cleared first so that repeated calls do not duplicate entries.
        friendsAdapter.clear();

        ArrayList<UserRelation> relations = UserSession.readRelations();
        // With zero relations the adapter stays empty and only the empty-list text is shown.
        if(relations.size()>0){
            emptyView.setVisibility(View.GONE);
            friendsAdapter.addAll(relations);
            friendsAdapter.notifyDataSetChanged();
        } else
            emptyView.setVisibility(View.VISIBLE);

        swipeRefresh.setVisibility(View.VISIBLE);
        searchGrid.setVisibility(View.GONE);

        loadMoreButton.setVisibility(View.GONE);
        Log.i(className,"showUserRelations "+friendsAdapter.getCount());
    }

    /**
     * On the back key going down: if the search box has focus, only its focus is cleared.
     * Otherwise, if search results are showing, the friends view is restored first. In every case
     * the event is still passed to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction()==KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    if(searchView.isFocused()){
                        searchView.clearFocus();
                        return super.dispatchKeyEvent(event);
                    }

                        if(searchGrid.getVisibility()==View.VISIBLE){
                            showUserRelations();
                        }



                    return super.dispatchKeyEvent(event);
                }

            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Back leads to StartActivity instead of just finishing this screen.
     */
    @Override
    public void onBackPressed() {
        openScreen(StartActivity.class);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_friends_list);



        friendsAdapter = new RelationsAdapter(this, new ArrayList<UserRelation>());
        // Premium users get showAll, so getView draws their unaccepted relations the same way as
        // accepted ones, with a messages button.
        friendsAdapter.setShowAll(UserSession.readProfile().premium);
        friendsGrid = (GridView) findViewById(R.id.fragment_friendsscreen_gridView);
        friendsGrid.setAdapter(friendsAdapter);
        friendsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BaseUserProfile profile = friendsAdapter.getItem(position);
                showProfile(profile.id, v);
            }
        });

        friendsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BaseUserProfile profile = friendsAdapter.getItem(position);
                confirmCancelFriendship(profile);
                return false;
            }
        });


        searchAdapter = new UserProfileTinyAdapter(this, new ArrayList<>());


        searchGrid = (GridView) findViewById(R.id.usersSearchGridView);
        searchGrid.setAdapter(searchAdapter);
        searchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BaseUserProfile profile = searchAdapter.getItem(position);
                showProfile(profile.id, v);
            }
        });

        loadMoreButton = (Button) findViewById(R.id.buttonLoadNextSearchPage);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                // Requests the next page for the same query, starting after lastUserId. The button
                // stays hidden until the handler receives another non-empty page.
                client.searchUser(searchQuery, lastUserId);
                loadMoreButton.setVisibility(View.GONE);
            }
        });


        searchView = (SearchView) findViewById(R.id.userNameSearchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the search text returns to the friends view.
                if (newText.length() == 0)
                    showUserRelations();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Surrounding spaces are dropped, and a query that is blank after trimming sends
                // nothing.
                query = query.trim();

                if (query.length() > 0) {
                    // A new search resets the cursor and drops earlier results, because the
                    // handler appends each page it receives to searchAdapter.
                    lastUserId = Integer.MAX_VALUE;
                    searchQuery = query;

                    searchAdapter.clear();
                    client.searchUser(query, lastUserId);
                }
                return false;
            }
        });


        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showUserRelations();
                return false;
            }
        });


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(className, "onRefresh called from SwipeRefreshLayout");
                        // The grid is emptied at once so the pull gesture gives visible feedback
                        // while the forced sync runs.
                        friendsAdapter.clear();
                        friendsAdapter.notifyDataSetChanged();
                        loadFriends(true);
                    }
                }
        );

        emptyView = findViewById(R.id.fragment_friendsscreen_listEmptyListTextView);
        View inviteBtn = findViewById(R.id.buttonInvite);
        // The invite button from the shared layout is not offered on this screen.
        inviteBtn.setVisibility(View.GONE);

        loadMoreButton.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removing the handler here means search results no longer reach this screen while it is
        // paused; onResume registers a fresh one.
        client.setMessageHandler("search_user", null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cached relations are shown straight away, then a non-forced sync updates them when it
        // returns.
        showUserRelations();
        loadFriends(false);

        // Parses the "data" array into profiles and appends them to the search results. The empty
        // view shows only when this page and all earlier pages are empty. The screen then switches
        // to the search grid and the keyboard focus leaves the search box.
        client.setMessageHandler("search_user", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                JSONArray usersJson = (JSONArray) json.get("data");
                final ArrayList<BaseUserProfile> users = JsonBeanFactory.userProfilePublicsFromJSONArray(usersJson);
                Log.i(className, "performUsersSearch "+users.size());
                try {
                    searchAdapter.addAll(users);
                    // For a non-empty page, the last user's id becomes the cursor. For example, a
                    // page ending with id 5120 makes the next load-more request ask for users
                    // after 5120.
                    if (usersJson.size() > 0) {
                        lastUserId = users.get(users.size() - 1).id;
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }
                    if (users.size() == 0 && searchAdapter.getCount() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);

                    swipeRefresh.setVisibility(View.GONE);
                    searchGrid.setVisibility(View.VISIBLE);
                    searchView.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The "what's new" notice for friends is shown once; the flag is written as soon as the
        // dialog is shown.
        String key = "howto:friends";
        if (!UserSession.readBoolean(key)) {
            MessageDialog md = new MessageDialog(this, R.string.whats_new_friends);
            md.show();
            UserSession.writeBoolean(key, true);
        }


    }



    /**
     * Draws each relation from listitem_userrelation, keeping the row's views in a
     * RelationsViewHolder in the view tag so that recycled rows skip the lookups.
     */
    class RelationsAdapter extends ArrayAdapter<UserRelation> {

        LayoutInflater inflater;
        Activity hostActivity;
        /**
         * This is the same list given to ArrayAdapter, so the adapter's clear and addAll change
         * what getView reads here.
         */
        private final ArrayList<UserRelation> relations;
        /**
         * Read once when the adapter is built and compared with each relation's initiator.
         */
        long ownUserId = DeviceSettings.currentUserId();
        private boolean showAll = false;

        public RelationsAdapter(Activity context, ArrayList<UserRelation> relations) {
            super(context, R.layout.listitem_userrelation, relations);
            this.relations = relations;
            hostActivity = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setShowAll(boolean value){
            showAll = value;
        }



        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is offered, and stores the holder in the view's
            // tag.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_userrelation, null, true);
                RelationsViewHolder viewHolder = new RelationsViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.statusView = (TextView) view.findViewById(R.id.status);
                viewHolder.avatar =  (ImageView) view.findViewById(R.id.avatar);
                viewHolder.messagesButton = (Button) view.findViewById(R.id.buttonGoToMessages);
                view.setTag(viewHolder);
            }

            final UserRelation relation = relations.get(position);
            RelationsViewHolder holder = (RelationsViewHolder) view.getTag();

            UiUtils.setHtmlText(relation.name, holder.nameView);

            // A relation with state false is drawn as pending unless showAll is set, and pending
            // rows hide the messages button.
            if(!relation.state && !showAll) { //waiting for request
                // If the other user initiated the request the row shows waiting_for_approve in
                // yellow; if the player initiated it, my_request in white.
                if(relation.initiator != ownUserId) {
                    holder.statusView.setText(R.string.waiting_for_approve);
                    holder.statusView.setTextColor(Color.YELLOW);
                } else {
                    holder.statusView.setText(R.string.my_request);
                    holder.statusView.setTextColor(Color.WHITE);
                }
                holder.messagesButton.setVisibility(View.GONE);
            } else {


                // The mail icon switches to its "new" variant while ConversationCache has the NPC
                // flag set for this user. MessagesActivity clears that flag when it shows the
                // conversation.
                if(ConversationCache.isNpcFlagged(relation.id))
                    holder.messagesButton.setBackgroundResource(R.drawable.ic_mail_new);
                else
                    holder.messagesButton.setBackgroundResource(R.drawable.ic_mail);

                holder.messagesButton.setVisibility(View.VISIBLE);
                // The "name" and "uid" extras are the ones MessagesActivity reads in onResume to
                // find or load the conversation.
                holder.messagesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(hostActivity, MessagesActivity.class);
                        intent.putExtra("name", relation.name);
                        intent.putExtra("uid", relation.id);
                        hostActivity.startActivity(intent);

                    }
                });

                // The status text is cleared because a recycled row may still carry
                // pending-request text.
                holder.statusView.setText(null);
            }

            // The avatar is loaded asynchronously by Universal Image Loader into the row's image
            // view.
            ImageLoader.getInstance().displayImage(relation.avatar, holder.avatar);

            return view;
        }

        class RelationsViewHolder {
            public ImageView avatar;
            public TextView nameView;
            public TextView statusView;
            public Button messagesButton;
        }
    }

}
