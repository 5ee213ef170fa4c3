/*
 * Shows one conversation's messages and lets the user send a message, open a gift popup for the
 * other participant, or clear the conversation. The Conversation arrives as a serializable
 * argument under "obj". onResume fills the list from messages already held in that object, or
 * requests them from the server, and sets the header to the other user's name from the local store
 * or from the server. Incoming ConversationMessage events are appended when their cid equals the
 * open conversation's id, and are otherwise only announced by a toast. currentConversation is
 * shared by these paths: loadMessagesAndDisplay writes the server's id and messages back into it,
 * and later sends, clears and event matching use those values.
 */
package com.lorlemex.loto.ui.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.adapter.ConversationGridViewAdapter;
import com.lorlemex.loto.ui.controls.GiftPopupWindow;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.util.beans.Conversation;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

public class MessagesFragment extends EventBusObservableFragment {
    private String LOG = this.getClass().getSimpleName();
    /**
     * Field initializer, so the stored user profile is read when the fragment object is
     * constructed and must already exist then.
     */
    public long currentUserId = BeanStoreManager.getUserProfile().id;
    Conversation currentConversation;
    ListView messagesGridView;
    View rootView;
    View progress_view;
    View emptyListTextView;
    private ConversationGridViewAdapter adapter;
    private BaseUserProfile targetUserProfile;
    private TextView headerTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages_list, container, false);

        // Arguments must be present and hold the Conversation under "obj", because later methods
        // dereference currentConversation without checks.
        currentConversation = (Conversation) getArguments().getSerializable("obj");
        Log.i(LOG, "currentConversation " + (currentConversation == null ? null : " " + currentConversation.id + " " + currentConversation.uid));
        adapter = new ConversationGridViewAdapter(getFragmentsProActivity(), new ArrayList<ConversationMessage>());

        messagesGridView = (ListView) rootView.findViewById(R.id.messagesGridView);
        messagesGridView.setAdapter(adapter);

        progress_view = rootView.findViewById(R.id.progress_view);
        emptyListTextView = rootView.findViewById(R.id.emptyListTextView);
        headerTextView = (TextView) rootView.findViewById(R.id.headerTextView);

        final EditText messageContentEditText = (EditText) rootView.findViewById(R.id.messageEditText);

        rootView.findViewById(R.id.messageSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text; an empty or whitespace-only message is not sent. The list is not
                // changed here; it grows only through onEventMainThread or a reload.
                String msg = messageContentEditText.getText().toString().trim();
                if (msg.length() > 0) {
                    messageContentEditText.getText().clear();
                    messageContentEditText.clearFocus();
                    getFragmentsProActivity().hideKeyboard();
                    ApplicationWrapper.getInstance().getProtocol().trySendMessage(currentConversation.id, msg);
                }
            }
        });
        rootView.findViewById(R.id.buttonGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG, "profile " + (targetUserProfile == null));
                // targetUserProfile comes from onResume and can still be null if the server lookup
                // has not answered yet; the log line records which case occurred.
                GiftPopupWindow popupWindow = new GiftPopupWindow(getActivity(),targetUserProfile);
                popupWindow.showAtLocation(rootView,Gravity.CENTER, 0, 0);
            }
        });
        rootView.findViewById(R.id.buttonDeleteConv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConversationDeletingDialog();
            }
        });
        return rootView;
    }

    private void showConversationDeletingDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setMessage(R.string.sure_to_remove_conversation);
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // On the server's reply, the list is emptied and the empty label shown on the
                    // UI thread. A NullPointerException there, e.g. no activity after detach, is
                    // ignored, while one thrown by the protocol call itself shows a no-internet
                    // toast.
                    ApplicationWrapper.getInstance().getProtocol().clearConversation(currentConversation.id, new UIObjectCallback<Conversation>() {
                        @Override
                        public boolean handleMessage(Conversation msg) {
                            try {
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.clear();
                                                handleEmptyListView();
                                            }
                                        }
                                );
                            } catch (NullPointerException ignored) {

                            }
                            return false;
                        }
                    });
                } catch (NullPointerException e) {
                    showToast(R.string.err_no_inet);
                }
            }

        });
        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ad.setCancelable(true);
        ad.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The what's-new dialog appears once: the stored value is set to 1 before showing it, so
        // later resumes skip it. Posting to rootView runs it after onResume returns.
        if (BeanStoreManager.getIntValue("key:conv_messages_wn") < 1) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    BeanStoreManager.setIntValue("key:conv_messages_wn", 1);
                    new MessageDialog(getActivity(), R.string.whats_new_conversation_msgs).show();
                }
            });
        }

        if (currentConversation.messages != null) {
            // They are added to the view's empty list only, so resuming again does not repeat
            // them, and messages that came in while it was shown stay.
            if (adapter.isEmpty()) adapter.addAll(currentConversation.messages);
            handleEmptyListView();
        } else {
            // No messages held yet, so they are fetched from the server; the progress view is
            // hidden only when that reply arrives.
            loadMessagesAndDisplay();
        }

        // The header name comes from the store if the user is known there, otherwise from the
        // server's public profile, which also becomes targetUserProfile for the gift popup.
        targetUserProfile = BeanStoreManager.getUser(currentConversation.uid);
        if (targetUserProfile != null) {
            headerTextView.setText(targetUserProfile.name);
        } else {
            Log.i(LOG, "currentConversation.uid " + currentConversation.uid);
            ApplicationWrapper.getInstance().getProtocol().askPublicUserProfile(currentConversation.uid, new UIObjectCallback<UserProfilePublic>() {
                @Override
                public boolean handleMessage(final UserProfilePublic msg) {
                    targetUserProfile = msg;
                    headerTextView.setText(targetUserProfile.name);
                    return false;
                }
            });
        }
        // Scrolls to the newest message, the last row; with 5 messages this selects position 4.
        messagesGridView.setSelection(adapter.getCount() - 1);

    }


    private void loadMessagesAndDisplay() {
        try {
            ApplicationWrapper.getInstance().getProtocol().requestConversationData(currentConversation.id, currentConversation.uid, new UIObjectCallback<Conversation>() {
                @Override
                public boolean handleMessage(final Conversation msg) {
                    try {
                        // The id from the reply replaces the local one, so later sends, clears and
                        // event cid matching use the server's id.
                        currentConversation.id = msg.id;
                        // Keeping the messages on the conversation means the next onResume
                        // displays them instead of fetching again.
                        currentConversation.messages = msg.messages;
                        getActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_view.setVisibility(View.GONE);
                                        // Clearing first means the reply replaces whatever rows
                                        // were shown instead of appending to them.
                                        adapter.clear();
                                        adapter.addAll(msg.messages);
                                        handleEmptyListView();
                                        messagesGridView.setSelection(adapter.getCount() - 1);
                                    }
                                }
                        );
                    } catch (NullPointerException ignored) {

                    }
                    return false;

                }
            });
        } catch (NullPointerException e) {
            showToast(R.string.err_no_inet);
        }
    }

    /**
     * Shows the empty-list label exactly when the adapter has no rows, so it must be called after
     * every change to the adapter.
     */
    private void handleEmptyListView() {
        if (adapter.getCount() == 0) {
            emptyListTextView.setVisibility(View.VISIBLE);
        } else {
            emptyListTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEventMainThread(ConversationMessage event) {
        Log.i(LOG, "onEventMainThread ConversationMessage " + event.cid +" "+ currentConversation.id+ " " + event.uid +" "+ currentConversation.uid);
        soundNotification(R.raw.sound_notification);

        // An event whose cid equals the open conversation's id, e.g. both 42, is appended and
        // scrolled to. Any other event only produces a toast naming the sender, or "..." when the
        // sender is not in the store.
        if (currentConversation.id == event.cid) {
            adapter.add(event);
            handleEmptyListView();
            messagesGridView.setSelection(adapter.getCount() - 1);
        } else {
            try {
                BaseUserProfile userProfile = BeanStoreManager.getUser(event.uid);
                if (userProfile != null) {
                    showToast(getString(R.string.new_message_from).replace("%s", userProfile.name));
                } else {
                    showToast(getString(R.string.new_message_from).replace("%s", "..."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
