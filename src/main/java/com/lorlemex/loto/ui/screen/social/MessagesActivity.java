/*
 * Shows one conversation with another user and lets the player send messages, send a gift, invite
 * that user to a game and delete the conversation. onResume reads the conversation id and target
 * user from the intent extras. It then takes the conversation from ConversationCache or asks the
 * server for it with a "conv_read" request, either at once when the client is authenticated or
 * later from onProfileLoaded. New messages arrive through showMessage and are appended only when
 * they belong to the open conversation. The conversation stays null until it is resolved, and
 * sending and deleting refuse to run until then.
 */
package com.lorlemex.loto.ui.screen.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ConversationAdapter;
import app.dialogs.MessageDialog;
import app.dialogs.SendGiftDialog;
import app.ui.popup.NewGamePopup;
import app.ui.UiUtils;
import app.user.ConversationCache;
import app.user.UserSession;

import com.lorlemex.android.tooltip.Tooltip;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.lorlemex.loto.util.HowTosUtility;

import model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import net.garrobex.RequestBuilder;
import net.garrobex.ResponseCallback;

import util.Logger;
import util.ReflectionJsonMapper;

public class MessagesActivity extends BaseScreenActivity{
    private String className = getClass().getSimpleName();
    /**
     * A null value tells onResume to resolve the conversation from the intent and tells
     * onProfileLoaded to load it.
     */
    Conversation conversation;
    /**
     * Zero means not yet known. Once set, showMessage compares incoming messages against it.
     */
    private long conversationId;
    /**
     * Read once at construction and handed to the adapter so it can tell the player's own messages
     * apart.
     */
    public long currentUserId = UserSession.readProfile().id;
    ListView messagesList;
    View emptyView;
    View progressView;
    private ConversationAdapter messagesAdapter;
    private TextView headerView;
    private String targetName;
    /**
     * Zero means the other user is unknown, which disables the invite button and hides the gift
     * button.
     */
    private long targetUserId = 0;



    /**
     * Returns the long extra "cidL" if it is non-zero, otherwise the string extra "cid" parsed as
     * a long, otherwise 0.
     */
    private long parseConversationId(Intent intent) {
        long result = getIntent().getLongExtra("cidL", 0);
        if(result!=0)return result;

        {
            // The "cidL" extra is the one set by the invite button's return intent.
            String convId = intent.getStringExtra("cid");
            if (convId != null) {
                // Long.parseLong throws NumberFormatException for text that is not a number.
                result = Long.parseLong(convId);
                return result;
            }
        }

        return 0;
    }

    /**
     * Requires a non-null conversation. The adapter is refilled from the conversation, the list
     * scrolls to its last item, and the target user's NPC flag is cleared so the friends list
     * stops showing the new-mail icon.
     */
    private void refreshMessages() {
        messagesAdapter.clear();
        messagesAdapter.addAll(conversation.messages);
        updateEmptyState();
        messagesList.setSelection(messagesAdapter.getCount() - 1);
        ConversationCache.clearNpcFlag(conversation.targetUserId);
    }

    private void updateEmptyState(){
        if(messagesAdapter.getCount()==0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }



    /**
     * Sends conv_read with the conversation id as "cid" and the other user as "uid2"; when opened
     * from a user alone, cid is 0. Both a transport error and a reply with an "error" key show a
     * status message for 2000 ms.
     */
    private void loadConversation(long cid, long uid) {
        client.send(
                RequestBuilder.buildMap("cmd", "conv_read", "cid", cid, "uid2", uid),
                new ResponseCallback() {
                    public void onError(int establishedErrorCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStatusTimed(R.string.error_loading_conversation, 2000);
                            }
                        });
                    }

                    public void onResult(JSONObject json) {
                        // Any reply containing an "error" key counts as a failure, whatever else
                        // it contains.
                        boolean error = json.containsKey("error");
                        if(error) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showStatusTimed(R.string.error_loading_conversation,2000);
                                }
                            });

                            return;
                        }


                        JSONObject conversationJson = (JSONObject) json.get("data");
                        // The server's id replaces the local one, so a conversation looked up by
                        // user id with cid 0 ends up with the real id that showMessage matches
                        // against.
                        conversationId = (Long) conversationJson.get("id");
                        JSONArray messagesJson = (JSONArray) conversationJson.get("data");
                        ArrayList<ConversationMessage> items = new ArrayList<>();

                        for (int i = 0; i < messagesJson.size(); i++)
                            items.add(ReflectionJsonMapper.toObject(ConversationMessage.class, (JSONObject) messagesJson.get(i)));


                        // The messages are reversed from the server's array order before display;
                        // refreshMessages then scrolls to the last item.
                        Collections.reverse(items);
                        // The field is assigned on the callback thread, and only the adapter
                        // refresh is moved to the UI thread.
                        conversation = new Conversation(conversationId, targetUserId, items);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshMessages();
                            }
                        });
                    }
                }
        );
    }


    /**
     * Shows the gift button and puts the target's name, rendered as HTML, into the header.
     */
    private void showGiftButton(){
        View giftButton = findViewById(R.id.buttonGift);
        giftButton.setVisibility(View.VISIBLE);
        UiUtils.setHtmlText(targetName, headerView);
    }



    /**
     * On "yes", asks the client to clear the conversation, empties the local list without waiting
     * for a reply, and leaves for the friends list.
     */
    private void confirmDeleteConversation() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.sure_to_remove_conversation);
        adb.setPositiveButton(R.string.yes, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Deleting needs a loaded conversation, as sending does.
                        if(conversation == null) {
                            toastResource(R.string.an_error_occurred_try_again);
                            return;
                        }
                        client.clearConversation(conversation.id);
                        messagesAdapter.clear();
                        updateEmptyState();
                        onBackPressed();
                    }

                });

        adb.setNegativeButton(R.string.no, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }

                });
        adb.setCancelable(true);
        adb.show();
    }




    @Override
    protected void onProfileLoaded(UserProfile profile) {
        super.onProfileLoaded(profile);
        Log.i(className ,"onAuthorized event conv==null="+(conversation == null));
        if (conversation == null) {
            loadConversation(conversationId, targetUserId);
        }
    }


    /**
     * A message for the open conversation is appended and scrolled into view, and the sender's NPC
     * flag is cleared. Messages for any other conversation go to the base class.
     */
    @Override
    public void showMessage(ConversationMessage message) {
        Log.i(className,"onConversationMessage convId="+conversationId+", msg.cid="+message.cid);
        if(conversationId == message.cid ){
            messagesAdapter.add(message);
            updateEmptyState();
            messagesList.setSelection(messagesAdapter.getCount() - 1);
            ConversationCache.clearNpcFlag( message.uid  );
        }else {
            super.showMessage(message);
        }
    }


    @Override
    public void onBackPressed() {
        // Back always returns to the friends list rather than the previous screen.
        openScreen(FriendsListActivity.class);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        messagesAdapter = new ConversationAdapter(this, new ArrayList<ConversationMessage>());
        messagesAdapter.setCurrentUserId(currentUserId);


        messagesList = (ListView) findViewById(R.id.messagesGridView);
        messagesList.setAdapter(messagesAdapter);
        progressView = findViewById(R.id.progress_view);
        emptyView = findViewById(R.id.emptyListTextView);
        headerView = (TextView) findViewById(R.id.headerTextView);

        final EditText messageEdit = (EditText) findViewById(R.id.messageEditText);

        View sendButton = findViewById(R.id.messageSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a message of only spaces is never sent.
                String msg = messageEdit.getText().toString().trim();
                if (msg.length() > 0) {
                    if(conversation == null) {
                        toastResource(R.string.an_error_occurred_try_again);
                        return;
                    }

                    // The input is cleared only when writeToConversation reports the message as
                    // sent, so text from a failed send stays for a retry.
                    boolean sent = client.writeToConversation(conversation.id, msg);
                    if(sent) {
                        messageEdit.getText().clear();
                        messageEdit.clearFocus();
                        hideKeyboard();
                    }
                }
            }
        });

        findViewById(R.id.buttonGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGiftDialog dialog = new SendGiftDialog(MessagesActivity.this, targetUserId, targetName);
                dialog.show();
            }
        });

        View inviteButton = findViewById(R.id.buttonInvite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inviting needs a known target user; 0 means it could not be resolved.
                if (targetUserId == 0) {
                    toastResource(R.string.check_inet_connection);
                    return;
                }

                // Opens the game invite popup centred on the screen.
                NewGamePopup popup = new NewGamePopup(MessagesActivity.this, targetUserId, null, ApplicationWrapper.userProfiles);
                popup.showAtLocation(headerView, Gravity.CENTER, 0, 0);


                // Builds an intent that reopens this same conversation by cidL, uid and name.
                Intent intent = new Intent(MessagesActivity.this, MessagesActivity.class);
                intent.putExtra("cidL", conversationId);
                intent.putExtra("uid", targetUserId);
                intent.putExtra("name", targetName);

                // Stored on the current game as the screen to return to after the game.
                currentGame.returnActivityIntent = intent;


            }
        });


        findViewById(R.id.buttonDeleteConv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteConversation();
            }
        });

    }

    @Override
    public void onPause(){
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The conversation is resolved only once; later resumes keep the one already loaded.
        if(conversation == null) {
            Log.i(className,"cur conv is null");
            Intent intent = getIntent();
            Log.i(className,"extras "+intent.getExtras().toString());
            conversationId = parseConversationId(intent);
            targetName = intent.getStringExtra("name");
            targetUserId = intent.getLongExtra("uid", 0);
            // Falls back to reading "uid" as a string extra when it is not present as a long.
            if(targetUserId == 0) {
                // the user id may also arrive as a string extra
                String uidExtra = intent.getStringExtra("uid");
                if (uidExtra != null)
                    targetUserId = Long.parseLong(uidExtra);
            }

            Log.i(className,"targetUserId="+targetUserId+", convId="+conversationId);

            // With a known id, the cache is checked by conversation id. If the client is not yet
            // authenticated, loading is left to onProfileLoaded.
            if(conversationId != 0){
                conversation = ConversationCache.findByCid(conversationId);
                if(conversation == null) {
                    if (client.isAuthenticated())
                        loadConversation(conversationId, targetUserId);
                } else {
                    refreshMessages();
                }
            } else {
                // Without an id, the cache is checked by target user. If neither the id nor the
                // user is known, there is nothing to load and an error status is shown.
                conversation = ConversationCache.findById(targetUserId);
                if(conversation == null) {
                    if(targetUserId != 0) {
                        if (client.isAuthenticated())
                            loadConversation(conversationId, targetUserId);
                    } else{
                            showStatusTimed( R.string.error_loading_conversation, 2000);
                    }
                } else {
                    refreshMessages();
                    // Taking the id from the cached conversation lets showMessage match incoming
                    // messages to it.
                    conversationId = conversation.id;
                }
            }
        } else {
            Log.i(className,"refreshed current conversation");
        }


        // Exceptions from this block are logged rather than propagated, so they do not stop the
        // resume.
        try {
            if (targetUserId != 0) {
                showGiftButton();
                findViewById(R.id.buttonGift).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonGift).setVisibility(View.INVISIBLE);
                // With no target user, the profile of the conversation's target is requested, but
                // only while the client is connected.
                if (client.isConnected())
                    client.requestUserProfile( conversation.targetUserId );
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        messagesList.setSelection(messagesAdapter.getCount() - 1);

        // The first visit shows the "what's new" dialog once. It is posted to the list so it runs
        // after the current layout pass, and the flag is written before the dialog opens.
        if(UserSession.readInt("key:conv_messages_wn") < 1) {

            messagesList.post(new Runnable() {
                public void run() {

                    UserSession.writeInt("key:conv_messages_wn", 1);

                    MessageDialog md =   new MessageDialog(MessagesActivity.this, R.string.whats_new_conversation_msgs);
                    md.show();

                }
            });

        } else {

            Random r = new  Random();
            // nextInt(100) returns 0–99, so values 0 to 19 show the invite tooltip: 20 chances in
            // 100.
            if (r.nextInt(100) < 20){

             HowTosUtility.show(   this,  R.string.how_to_messagescreen_invite  ,  R.id.buttonInvite, Tooltip.Gravity.BOTTOM);
            }

        }


    }
}
