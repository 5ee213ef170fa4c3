/*
 * Runs the chat screen. onCreate wires up the list, the input and the buttons, onResume registers
 * handlers for three game-server messages (the language list, a full load and single new
 * messages), onPause removes them, and onReady asks for the languages and for the chat in the
 * stored language. Every incoming message passes through addMessage, which drops authors found in
 * the "chat_blst" document and caps the list, before the adapter is told to refresh. The current
 * language is the state shared by sending, stickers, reloads and invites, and picking another one
 * in the spinner saves it and reloads the chat.
 */
package com.lorlemex.loto.ui.screen.social;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.dialogs.BlacklistDialog;
import app.dialogs.ChatBanDialog;
import app.dialogs.ChatSettingsDialog;
import app.dialogs.ProfileOrInviteDialog;
import app.dialogs.StickersDialog;
import app.ui.UiUtils;
import app.ui.popup.NewGamePopup;
import app.user.UserSession;

import chat.AttachmentMessage;
import chat.LabeledPair;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;
import com.lorlemex.loto.util.beans.ChatMessage;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import net.garrobex.CommandHandler;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import util.ReflectionJsonMapper;

/**
 * The chat shared by all players of one language: messages and stickers, and for a message's
 * author their profile, an invite to a game, a reply, or a complaint. Authors on the user's chat
 * blacklist are not shown.
 */
public class ChatActivity extends BaseScreenActivity {

    /**
     * The list keeps only the newest messages.
     */
    private static final int MAX_MESSAGES = 70;

    /**
     * This is the adapter's backing list, oldest first and newest last. It is only changed in
     * place, so the adapter always sees the current contents.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private ChatMessageAdapter adapter;
    private ListView messagesList;
    private EditText messageEdit;
    private AppCompatSpinner langSpinner;
    /**
     * This is the chat language code used for loading, sending, stickers and invites. It starts
     * from the saved chat locale.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat);
        language = UserSession.readChatLocale();

        langSpinner = (AppCompatSpinner) findViewById(R.id.langSpinner);
        messageEdit = (EditText) findViewById(R.id.messageContentEditText);
        messagesList = (ListView) findViewById(R.id.messagesListView);
        adapter = new ChatMessageAdapter(this, messages);
        // Sticker size is a share of the screen width; the settings screen sets it.
        int imageSize = screenWidth * UserSession.readStickerSize() / 100;
        // The image area is square; for example, a screen width of 1080 and a stored size of 20
        // give 216 px each way.
        adapter.setImageSize(imageSize, imageSize);
        messagesList.setAdapter(adapter);
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = adapter.getItem(position);
                // Id 1 is the server's own voice, and one's own messages offer nothing.
                if (message.id != 1 && message.id != UserSession.readProfile().id) {
                    playSound(R.raw.sound_button);
                    showAuthorActions(message);
                }
            }
        });

        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the Send and Done keys send the message. Returning true marks the action
                // handled, and any other action goes to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                sendMessage();
            }
        });
        findViewById(R.id.buttonStickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                // The sticker dialog gets a fifth of the screen width. A picked sticker is sent as
                // an attachment with empty text in the current language.
                new StickersDialog(ChatActivity.this, screenWidth / 5) {
                    @Override
                    public void onStickerPicked(String item) {
                        client.sendChatAttachment("", item, language);
                        dismiss();
                    }
                }.show();
            }
        });
        findViewById(R.id.buttonBlacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                // The dialog works on the blacklist document stored under "chat_blst", the same
                // key that addMessage filters by.
                BlacklistDialog dialog = new BlacklistDialog(ChatActivity.this, UserSession.loadDocument("chat_blst"));
                // Authors taken off the list are shown again.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        client.loadChat(language);
                    }
                });
                dialog.show();
            }
        });
        View settingsButton = findViewById(R.id.buttonChatSettings);
        // The settings button is shown only to moderators, and GONE takes it out of the layout for
        // everyone else.
        settingsButton.setVisibility(UserSession.readProfile().isModerator ? View.VISIBLE : View.GONE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                new ChatSettingsDialog(ChatActivity.this, client).show();
            }
        });
        findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        // The handlers are registered on every resume and removed on pause, so only a visible chat
        // screen reacts to these messages.
        client.setMessageHandler("chat_langs", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                showLanguages((JSONArray) json.get("data"));
            }
        });
        client.setMessageHandler("chat_load", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                // A load replaces the whole list: it is cleared, then each item is filtered and
                // capped by addMessage. For example, 100 items from unblocked authors leave the
                // newest 70.
                messages.clear();
                for (Object item : (JSONArray) json.get("data")) {
                    addMessage((JSONObject) item);
                }
                adapter.notifyDataSetChanged();
                // The list scrolls to the last, newest row.
                messagesList.setSelection(adapter.getCount() - 1);
            }
        });
        client.setMessageHandler("chat_msg", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                // The refresh, scroll and sound happen only when the message was kept, so
                // blacklisted authors cause no sound.
                if (addMessage((JSONObject) json.get("data"))) {
                    adapter.notifyDataSetChanged();
                    messagesList.setSelection(adapter.getCount() - 1);
                    playSound(R.raw.sound_notification);
                }
            }
        });
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting null for each name removes the handlers that onResume set.
        client.setMessageHandler("chat_langs", null);
        client.setMessageHandler("chat_load", null);
        client.setMessageHandler("chat_msg", null);
        hideKeyboard();
    }

    @Override
    public void onReady() {
        // Both answers arrive through the handlers registered in onResume.
        client.requestChatLangs();
        client.loadChat(language);
    }

    /**
     * The user's own chat language is always offered, first when the server does not list it.
     */
    private void showLanguages(JSONArray codes) {
        // The server's list is copied into a new list so the user's own language can be inserted.
        final ArrayList<String> languages = new ArrayList<>(ReflectionJsonMapper.toList(codes));
        if (!languages.contains(language)) {
            // For example, if the server lists [en, de] and the language is "ru", the list becomes
            // [ru, en, de] and index 0 is selected.
            languages.add(0, language);
        }
        ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(this, R.layout.listitem_dialog_locales, languages);
        langSpinner.setAdapter(languagesAdapter);
        langSpinner.setSelection(languages.indexOf(language));
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = languages.get(position);
                // The spinner also reports the selection it was given above.
                if (!selected.equals(language)) {
                    playSound(R.raw.sound_button);
                    language = selected;
                    // The choice is saved, so the next visit to this screen starts in this
                    // language.
                    UserSession.setChatLocale(language);
                    client.loadChat(language);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Adds a message unless its author is blacklisted; an attachment's path on the game server is
     * made a full URL.
     */
    private boolean addMessage(JSONObject json) {
        ChatMessage message;
        String attachment = (String) json.get("attachment");
        if (attachment != null) {
            // The JSON is mapped reflectively into the attachment subclass, and the image URL is
            // then set on it.
            AttachmentMessage attachmentMessage = ReflectionJsonMapper.toObject(AttachmentMessage.class, json);
            // A path starting with "/" is relative to the game server: for example, "/s/a.png"
            // becomes the HTTP base URL followed by that path. Any other value is used as it is.
            attachmentMessage.imageUrl = attachment.startsWith("/") ? client.getHttpUrl() + attachment : attachment;
            message = attachmentMessage;
        } else {
            message = ReflectionJsonMapper.toObject(ChatMessage.class, json);
        }
        // Blacklist keys are author ids stored as strings, the same form that onReport writes.
        if (UserSession.loadDocument("chat_blst").containsKey("" + message.id)) {
            return false;
        }
        messages.add(message);
        // Each add puts the list at most one over the cap, so removing the oldest once keeps it at
        // 70.
        if (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        return true;
    }

    /**
     * Whitespace alone is not sent; the field is cleared either way.
     */
    private void sendMessage() {
        // The text is trimmed, so leading and trailing spaces are not sent.
        String text = messageEdit.getText().toString().trim();
        if (text.length() > 0) {
            client.sendChatMessage(text, language);
        }
        messageEdit.getText().clear();
    }

    /**
     * A complaint also puts the author on the blacklist. Only a moderator's profile carries the
     * ban reasons and the longest ban.
     */
    private void showAuthorActions(final ChatMessage message) {
        // The profile is read once, when the actions open, and the ban dialog later uses this
        // copy.
        final UserProfile profile = UserSession.readProfile();
        new ProfileOrInviteDialog(this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfile(message.id);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        // The invite popup gets the author, the chat language and the other
                        // authors currently shown.
                        new NewGamePopup(ChatActivity.this, message.id, language, chatUsers())
                                .showAtLocation(messagesList, Gravity.CENTER, 0, 0);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reply fills in the author's name without markup, followed by ", ",
                        // and puts the cursor at the end.
                        messageEdit.setText(UiUtils.stripTags(message.name) + ", ");
                        messageEdit.setSelection(messageEdit.length());
                    }
                },
                message.id, message.name, true) {
            @Override
            public void onReport(long userId, String userName) {
                JSONObject blacklist = UserSession.loadDocument("chat_blst");
                // The id is stored as a string key so that addMessage's lookup matches it, and the
                // name is stored as the value.
                blacklist.put("" + userId, userName);
                UserSession.saveDocument("chat_blst", blacklist);
                // The chat is reloaded so the reported author's messages disappear at once.
                client.loadChat(language);
                new ChatBanDialog(ChatActivity.this, userId, userName, profile.maxBanTime,
                        profile.chatBanReasons == null ? new ArrayList<LabeledPair<String>>() : profile.chatBanReasons).show();
            }
        }.show();
    }

    /**
     * Everyone who wrote in the shown messages, once each, without the user.
     */
    private ArrayList<BaseUserProfile> chatUsers() {
        // Keying by id collapses repeated authors. The LinkedHashMap keeps first-seen order, and a
        // later message from the same author only replaces the stored name.
        LinkedHashMap<Long, BaseUserProfile> users = new LinkedHashMap<>();
        // The boxed id is unboxed here, so each comparison below is between long values.
        long selfId = UserSession.readProfile().id;
        for (ChatMessage message : messages) {
            if (message.id != selfId) {
                users.put(message.id, new BaseUserProfile(message.id, message.name, null));
            }
        }
        return new ArrayList<>(users.values());
    }
}
