/*
 * Shows the signed-in user's friend relations in a grid and lets a user search swap that grid for
 * a grid of matching users. Tapping an entry in either grid fetches that user's public profile and
 * shows it in a popup, and long-pressing a relation asks whether to cancel it. Relations are read
 * from BeanStoreManager, which refreshUserRelations and the removal command fill from server
 * replies before showUserRelations rebuilds the grid from it. Both grids share one empty-list
 * label, and showUserRelations and a finished search each show one grid and hide the other.
 * onCreateView must run before onResume, because showUserRelations uses the adapters and views it
 * sets up.
 */
package com.lorlemex.loto.ui.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.http.FriendRemoveCommand;
import com.lorlemex.loto.net.http.UserrelationsListCommand;
import com.lorlemex.loto.ui.adapter.UserProfilesTinyListViewAdapter;
import com.lorlemex.loto.ui.adapter.UserRelationsGridViewAdapter;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.beans.user.UserRelation;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.util.Analytics;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.util.storage.ImageStorage;

import java.util.ArrayList;

import org.json.simple.JSONArray;

public class FriendsListFragment extends EventBusObservableFragment {
	/**
	 * Log tag taken from the runtime class, so it is the simple name of whichever class is
	 * actually instantiated.
	 */
	private String LOG = this.getClass().getSimpleName();
	private UserRelationsGridViewAdapter userRelationsAdapter;
	private UserProfilesTinyListViewAdapter usersSearchAdapter;
	private View emptyListLabel;
	/**
	 * Created on the first showProfilePopup call and reused for every later one.
	 */
	ProfilePopupWindow profilePopupWindow;

	GridView userRelationsGridview;
	GridView usersSearchGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);

		userRelationsAdapter = new UserRelationsGridViewAdapter(getFragmentsProActivity(), new ArrayList<BaseUserProfile>());
		// The adapter's write-to-unconfirmed flag follows the stored profile's premium field. It
		// is read once, when the view is built, so a later change is only seen when the view is
		// created again.
		userRelationsAdapter.setCanWriteToUnconfirmed(BeanStoreManager.getUserProfile().premium);
		userRelationsGridview = (GridView) rootView.findViewById(R.id.fragment_friendsscreen_gridView);
		userRelationsGridview.setAdapter(userRelationsAdapter);
		userRelationsGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseUserProfile item = userRelationsAdapter.getItem(position);
				// The view argument is passed on, but the popup is centred on the activity's
				// content view, not on the tapped cell.
				showProfilePopup(item.id, view);

			}
		});
		userRelationsGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				BaseUserProfile item = userRelationsAdapter.getItem(position);
				showUserRelationCancelConfirmationDialog(item);
				// Returning true consumes the long click, so the item click (the profile popup)
				// does not follow.
				return true;
			}
		});

		// Starts empty and is filled only by a submitted search, which replaces its contents each
		// time.
		usersSearchAdapter = new UserProfilesTinyListViewAdapter(getFragmentsProActivity(), new ArrayList<BaseUserProfile>());
		usersSearchGridView = (GridView) rootView.findViewById(R.id.usersSearchGridView);
		usersSearchGridView.setAdapter(usersSearchAdapter);
		usersSearchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseUserProfile item = usersSearchAdapter.getItem(position);
				showProfilePopup(item.id, view);
			}
		});

		final SearchView searchView = (SearchView) rootView.findViewById(R.id.userNameSearchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A blank query sends no search. For example, "  " trims to "" and the listener
				// just returns false.
				query=query.trim();
				if(query.length()>0) {
					// The reply carries the matching profiles, which may be none; an empty list
					// shows the shared empty label over the search grid.
					ApplicationWrapper.getInstance().getProtocol().performUsersSearch(query, new UIObjectCallback<ArrayList<BaseUserProfile>>() {
						@Override
						public boolean handleMessage(final ArrayList<BaseUserProfile> msg) {
							Log.i(LOG, "performUsersSearch " + msg.size());
							// The search callback can arrive off the main thread, so the adapters
							// and views are changed on the UI thread; a detached fragment has none.
							if (getActivity() == null) return false;
							getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															// Clearing before adding makes each search replace
															// the previous results instead of appending to them.
															usersSearchAdapter.clear();
															usersSearchAdapter.addAll(msg);
															if (msg.size() == 0) {
																emptyListLabel.setVisibility(View.VISIBLE);
															} else {
																emptyListLabel.setVisibility(View.GONE);
															}
															userRelationsGridview.setVisibility(View.GONE);
															usersSearchGridView.setVisibility(View.VISIBLE);
															// Dropping focus means the next back press, handled
															// by the key listener below, leaves the search
															// results rather than the search field.
															searchView.clearFocus();
														} catch (Exception ignored) {
														}
													}
												}
							);
							return false;
						}
					});
				}
				// Returning false leaves the submit to SearchView's default handling as well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Emptying the query text, e.g. deleting the last character, returns to the
				// relations grid and makes the same ImageStorage call that onStop makes.
				if(s.length()==0) {
					showUserRelations();
					ImageStorage.getInstance().removeExceptCurrentUser();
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

		emptyListLabel = rootView.findViewById(R.id.fragment_friendsscreen_listEmptyListTextView);

		// The first back press removes focus from the search field, and a later one with search
		// results shown returns to the relations grid. Every back key-down is reported as
		// consumed, even when neither case applies.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
				{
					if(searchView.isFocused()){
						searchView.clearFocus();
					}else if(usersSearchGridView.getVisibility()==View.VISIBLE){
						showUserRelations();
					}
					return true;
				}
				return false;
			}
		});

		// The invite button in this layout is always hidden on this screen.
		rootView.findViewById(R.id.buttonInvite).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored relations are shown at once, then the server is asked for fresh ones, whose
		// reply redraws the grid.
		showUserRelations();
		refreshUserRelations();
	}

	private void refreshUserRelations() {
		// On success, the returned JSON array replaces the stored relations and the grid is
		// rebuilt from it. Errors are ignored, so the list already on screen stays.
		new UserrelationsListCommand(new HttpBaseCommand.AsyncResponse<JSONArray>() {
			@Override
			public void processFinish(JSONArray output) {
				BeanStoreManager.putUserRelations(output);
				showUserRelations();
			}

			@Override
			public void processError(int code) {

			}
		});

	}

	private void showUserRelationCancelConfirmationDialog(final BaseUserProfile item) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		// Plain replace rather than String.format, so every literal "%s" in the string becomes the
		// relation's name.
		ad.setMessage(getString(R.string.sure_to_cancel_friendship).replace("%s",item.name));
		ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the relation's id. The server's reply is stored as the new relations list,
				// and the grid is redrawn on the UI thread; a failure there, such as a detached
				// fragment with no activity, is swallowed.
				new FriendRemoveCommand(new HttpBaseCommand.AsyncResponse<JSONArray>() {
					@Override
					public void processFinish(JSONArray output) {
						BeanStoreManager.putUserRelations(output);
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUserRelations();
								}
							});
						} catch (Exception ignored) {

						}
					}

					@Override
					public void processError(int code) {

					}
				}, item.id);
			}
		});
		// "No" only dismisses; the dialog can also be cancelled with back or an outside tap.
		ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		ad.setCancelable(true);
		ad.show();

	}


	/**
	 * Requests the public profile for uid and, on the reply, plays the button sound and shows the
	 * popup on the UI thread. A NullPointerException raised by the protocol call itself is
	 * reported as a no-internet toast.
	 */
	private void showProfilePopup(final long uid, View view) {
		Log.i(LOG, "show profile of user " + uid);

		if(profilePopupWindow==null){
			// Overriding the friend-request hook makes a request sent from the popup trigger a
			// relations refresh, so the grid reflects it.
			profilePopupWindow = new ProfilePopupWindow(getActivity()){
				@Override
				public void onFriendRequestSendt(long uid) {
					super.onFriendRequestSendt(uid);
					refreshUserRelations();
				}
			};
		}
		try {
			ApplicationWrapper.getInstance().getProtocol().askPublicUserProfile(uid, new UIObjectCallback<UserProfilePublic>() {
				@Override
				public boolean handleMessage(final UserProfilePublic msg) {
					soundNotification(R.raw.sound_button);
					try {
						getActivity().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										profilePopupWindow.setProfile(msg);
										profilePopupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
										View view = getFragmentsProActivity().findViewById(android.R.id.content);
										profilePopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
									}
								}
						);
					} catch (Exception e) {
						// Failures while posting to the UI thread, e.g. getActivity() returning
						// null after detach, are sent to analytics instead of crashing.
						Analytics.sendException(e);
					}
					return false;
				}
			});
		} catch (NullPointerException e) {
			showToast(R.string.err_no_inet);
		}
	}

	/**
	 * Rebuilds the relations grid from the store and always ends with that grid shown and the
	 * search grid hidden. It clears first, so repeated calls never duplicate rows: 3 stored
	 * relations hide the label and show 3 items, while 0 show the empty label.
	 */
	private void showUserRelations() {
		userRelationsAdapter.clear();
		ArrayList<UserRelation> data = BeanStoreManager.getUserRelations();

		if (data.size() > 0) {
			emptyListLabel.setVisibility(View.GONE);
			userRelationsAdapter.addAll(data);
		} else {
			emptyListLabel.setVisibility(View.VISIBLE);
		}
		userRelationsGridview.setVisibility(View.VISIBLE);
		usersSearchGridView.setVisibility(View.GONE);
		Log.i(LOG, "showUserRelations " + userRelationsAdapter.getCount());

	}

	@Override
	public void onStop() {
		// The image-storage call is made before the superclass stops the fragment.
		ImageStorage.getInstance().removeExceptCurrentUser();
		super.onStop();
	}

	@Override
	public void onEventMainThread(ConversationMessage event) {
		// Here a conversation message only logs and plays the notification sound after the
		// superclass handling; the relations list is not touched.
		super.onEventMainThread(event);
		Log.i(LOG, "onEventMainThread ConversationMessage " + event.cid + "  " + event.uid + " " + event.content);
		soundNotification(R.raw.sound_notification);
	}
}
