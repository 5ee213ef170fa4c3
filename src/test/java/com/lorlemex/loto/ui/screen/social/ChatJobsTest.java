/*
 * Tests ChatActivity against the GameServer, with Peer clients playing the other chatters. @Before
 * signs Ann up and fixes the device language to English. Ann's profile is stored only when a
 * screen is opened, so tests can change her record first. A peer takes part by loading a
 * language's chat and then sending chat_msg. The tests drive the screen's buttons, dialogs and
 * popups, and check three things: the items in the message list, the commands the server received,
 * and what a peer receives.
 */
package com.lorlemex.loto.ui.screen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.util.beans.ChatMessage;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.ui.ListViewWithEmptyLabel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.user.UserSession;
import settings.DeviceSettings;
import chat.AttachmentMessage;
import standin.GameServer;
import standin.Peer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Static, so the count keeps growing across tests in the same run. It makes peer names and
     * message texts unique: the first bob() is "Bob1", and the next write by that peer is "message
     * 2 from Bob1".
     */
    private static int messages;
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private JSONObject user;
    private long me;

    @Before
    public void signedUpAtTheStandIn() throws Exception {
        server = StandIn.pointClientAt(app);
        user = server.signUp("Ann", null);
        user.put("games_all", 3L);
        me = (Long) user.get("id");
        // English is the device language unless a test sets another, so the chat opens on "en".
        DeviceSettings.setLanguage("en");
    }

    private Peer bob() throws Exception {
        return Peer.signUp(server, "Bob" + (++messages));
    }

    private ChatActivity openChat(Intent intent) throws Exception {
        // Stores Ann's profile from the current record, so changes made to user in a test are part
        // of it.
        UserSession.saveProfile(new UserProfile(user));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Spinner languages = chat.findViewById(R.id.langSpinner);
        // The language spinner gets its adapter later, and tests rely on it being filled.
        waitFor(() -> languages.getAdapter() != null);
        return chat;
    }

    private static java.util.List<ChatMessage> shown(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.messagesListView);
        java.util.List<ChatMessage> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((ChatMessage) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static boolean shows(ChatActivity chat, String content) {
        return shown(chat).stream().anyMatch(m -> content.equals(m.content));
    }

    /** A peer who wrote in a chat (and so gets its new messages); the text written is returned. */
    private static String write(Peer peer, String lang) throws Exception {
        // Each send is followed by waiting for its own reply, so the message goes out only after
        // the peer has joined that language's chat.
        peer.send("cmd", "chat_load", "lang", lang);
        peer.await("chat_load");
        String text = "message " + (++messages) + " from " + peer.user.get("name");
        peer.send("cmd", "chat_msg", "content", text, "lang", lang);
        peer.await("chat_msg");
        return text;
    }

    private void click(View view) {
        view.performClick();
        // Idling after the click lets dialogs and popups that are opened through the looper appear
        // before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat button of the new-game screen opens the chat, which shows what was written there. */
    @Test
    public void theNewGameScreenOpensTheChatWithItsMessages() throws Exception {
        String text = write(bob(), "en");
        UserSession.saveProfile(new UserProfile(user));
        NewGameScreenActivity screen = Robolectric.buildActivity(NewGameScreenActivity.class).setup().get();
        waitFor(() -> screen.client.isAuthenticated());

        screen.findViewById(R.id.buttonChat).performClick();
        // The chat button starts ChatActivity, which is then built from that same intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        ChatActivity chat = openChat(next);
        waitFor(() -> shows(chat, text));
        assertEquals(2, ((Spinner) chat.findViewById(R.id.langSpinner)).getAdapter().getCount());
    }

    /** The user's own language is offered first; another one's chat is loaded when picked, and kept. */
    @Test
    public void pickingALanguageLoadsItsChat() throws Exception {
        String text = write(bob(), "ru");
        // German is set as the device language, so the spinner offers three languages with "de"
        // selected first, while Bob's message is in the "ru" chat.
        DeviceSettings.setLanguage("de");
        ChatActivity chat = openChat(null);
        Spinner languages = chat.findViewById(R.id.langSpinner);
        assertEquals(3, languages.getAdapter().getCount());
        assertEquals("de", languages.getSelectedItem());

        // Finds where "ru" sits in the ArrayAdapter and selects that position.
        languages.setSelection(((android.widget.ArrayAdapter<String>) languages.getAdapter()).getPosition("ru"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ru", languages.getSelectedItem());
        waitFor(() -> shows(chat, text));
        // The picked language is stored as the chat locale.
        assertEquals("ru", UserSession.readChatLocale());
    }

    /** A message goes to everyone in the chat and theirs come in; a blank one is not sent. */
    @Test
    public void messagesAreSentAndReadButABlankOneIsNot() throws Exception {
        Peer bob = bob();
        write(bob, "en");
        ChatActivity chat = openChat(null);
        EditText field = chat.findViewById(R.id.messageContentEditText);

        // A text of spaces only is tried first and must not be sent.
        field.setText("   ");
        click(chat.findViewById(R.id.buttonSend));
        field.setText("Hello all");
        click(chat.findViewById(R.id.buttonSend));
        assertEquals("Hello all", ((JSONObject) bob.await("chat_msg").get("data")).get("content"));
        String answer = write(bob, "en");
        waitFor(() -> shows(chat, answer) && shows(chat, "Hello all"));
        // No chat_msg with blank content and no attachment may reach the server.
        assertFalse(server.received().stream().anyMatch(m -> "chat_msg".equals(m.get("cmd"))
                && ((String) m.get("content")).trim().isEmpty() && m.get("attachment") == null));
        // The field is emptied after a message is sent.
        assertEquals("", field.getText().toString());
    }

    /** A sticker picked in the sticker dialog reaches the chat as an image. */
    @Test
    public void aStickerIsSentAndShown() throws Exception {
        ChatActivity chat = openChat(null);
        click(chat.findViewById(R.id.buttonStickers));
        GridView stickers = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewMain);
        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getCount() > 0);

        // Clicks the first sticker with a null view; position 0 is enough for the handler.
        stickers.performItemClick(null, 0, 0);

        // Adapter items are server paths, so the expected image is that path under the server's
        // http URL, sent by Ann's id.
        String url = server.httpUrl() + stickers.getAdapter().getItem(0);
        waitFor(() -> shown(chat).stream().anyMatch(m -> m instanceof AttachmentMessage
                && m.id == me && url.equals(((AttachmentMessage) m).imageUrl)));
    }

    /** A sticker category saved from a longer list than the server's now: the dialog still opens. */
    @Test
    public void theStickerDialogOpensPastTheCategoriesThereAre() throws Exception {
        // Stores category 2. The dialog still opens and shows the first sticker, as the check
        // below expects.
        UserSession.setLastStickerCategory(2);
        ChatActivity chat = openChat(null);
        click(chat.findViewById(R.id.buttonStickers));
        GridView stickers = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewMain);

        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getCount() > 0);
        assertEquals("/assets/img/sticker1.png", stickers.getAdapter().getItem(0));
    }

    /**
     * Clicks every list row with the given text, then expects the actions dialog to name the
     * author in its header.
     */
    private Dialog tapMessageOf(ChatActivity chat, Peer author, String text) throws Exception {
        waitFor(() -> shows(chat, text));
        ListView list = chat.findViewById(R.id.messagesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ChatMessage) list.getAdapter().getItem(i)).content)) {
                list.performItemClick(null, i, 0);
            }
        }
        Dialog actions = ShadowDialog.getLatestDialog();
        assertEquals(author.user.get("name"), ((TextView) actions.findViewById(R.id.headerTextView)).getText().toString());
        return actions;
    }

    /** An author's message offers their profile, and an invite to a new game that reaches them. */
    @Test
    public void anAuthorsProfileOrAnInvite() throws Exception {
        Peer bob = bob();
        String text = write(bob, "en");
        ChatActivity chat = openChat(null);

        click(tapMessageOf(chat, bob, text).findViewById(R.id.buttonProfile));
        // The profile is shown in a popup window, and its name arrives from the server later.
        TextView name = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.usernameTextView);
        waitFor(() -> bob.user.get("name").equals(name.getText().toString()));

        click(tapMessageOf(chat, bob, text).findViewById(R.id.buttonInvite));
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonPlay));
        // Bob receives an invited event whose srcId is Ann's id.
        assertEquals(me, ((JSONObject) bob.await("invited").get("data")).get("srcId"));
    }

    /** With 150 coins and a saved bet of 500, an invite's new game offers and plays the 100 they cover. */
    @Test
    public void anInvitePlaysTheBetTheCoinsCover() throws Exception {
        user.put("currency1", 150L);
        UserSettings settings = UserSession.readSettings();
        // Stores bet index 2, the saved 500 bet, while Ann holds only 150 coins.
        settings.bet = 2;
        UserSession.saveSettings(settings);
        Peer bob = bob();
        String text = write(bob, "en");
        ChatActivity chat = openChat(null);

        click(tapMessageOf(chat, bob, text).findViewById(R.id.buttonInvite));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // A maximum of 0 leaves the bet seek bar a single choice, and the label shows 100.
        assertEquals(0, ((SeekBar) popup.findViewById(R.id.betSeekBar)).getMax());
        assertEquals(app.getString(R.string.new_game_screen_bet) + " 100",
                ((TextView) popup.findViewById(R.id.new_game_screen_bet)).getText().toString());
        // Counts the messages so far, so only commands sent after Play are searched.
        int seen = server.received().size();
        click(popup.findViewById(R.id.buttonPlay));

        waitFor(() -> server.received().stream().skip(seen).anyMatch(m -> "room_choose".equals(m.get("cmd"))));
        JSONObject choose = server.received().stream().skip(seen).filter(m -> "room_choose".equals(m.get("cmd"))).findFirst().get();
        assertEquals(100L, ((JSONObject) choose.get("options")).get("bet"));
    }

    private Dialog complainAbout(ChatActivity chat, Peer author, String text) throws Exception {
        click(tapMessageOf(chat, author, text).findViewById(R.id.buttonComplaint));
        return ShadowDialog.getLatestDialog();
    }

    /** A complaint goes to the server and hides the author, until taken off the blacklist. */
    @Test
    public void aComplaintBlacklistsTheAuthorUntilRemovedFromTheList() throws Exception {
        Peer bob = bob();
        String text = write(bob, "en");
        ChatActivity chat = openChat(null);
        Dialog complaint = complainAbout(chat, bob, text);
        // For someone who is not a moderator, the ban time section stays hidden.
        assertEquals(View.GONE, complaint.findViewById(R.id.banTimeLL).getVisibility());
        click(complaint.findViewById(R.id.buttonSendBan));
        TextView result = complaint.findViewById(R.id.textViewResult);
        // Each poll lets 500 ms pass on the main looper, so the result text, which is set later,
        // can appear.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return app.getString(R.string.successfully_completed).equals(result.getText().toString());
        });
        assertTrue(server.received().stream().anyMatch(m -> "chat_complaint".equals(m.get("cmd"))
                && bob.id == (Long) m.get("user") && 0L == (Long) m.get("time")));
        // After the complaint the author's messages are hidden from the list.
        waitFor(() -> !shows(chat, text));

        click(chat.findViewById(R.id.buttonBlacklist));
        Dialog blacklist = ShadowDialog.getLatestDialog();
        // The first entry of the blacklist is Bob; its button takes him off the list, and the
        // empty label then appears.
        View entry = ((android.view.ViewGroup) blacklist.findViewById(R.id.blacklist_Items)).getChildAt(0);
        assertEquals(bob.user.get("name"), ((TextView) entry.findViewById(R.id.textView)).getText().toString());
        click(entry.findViewById(R.id.button));
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.blacklist_emptyListTextView).getVisibility());
        blacklist.dismiss();
        // With Bob off the list and the dialog closed, his message is shown again.
        waitFor(() -> shows(chat, text));
    }

    /** A moderator's complaint carries a reason and a ban time; the banned author can't write. */
    @Test
    public void aModeratorBansAnAuthor() throws Exception {
        // Made moderator before the chat opens, so the complaint dialog shows the ban time
        // section.
        server.makeModerator(me);
        Peer bob = bob();
        Dialog ban = complainAbout(openChat(null), bob, write(bob, "en"));
        assertEquals(View.VISIBLE, ban.findViewById(R.id.banTimeLL).getVisibility());
        click(ban.findViewById(R.id.buttonSendBan));

        waitFor(() -> server.received().stream().anyMatch(m -> "chat_complaint".equals(m.get("cmd"))
                && bob.id == (Long) m.get("user") && 60L == (Long) m.get("time") && "spam".equals(m.get("r"))));
        bob.send("cmd", "chat_msg", "content", "still here?", "lang", "en");
        // The banned peer's next message is answered with an rt_message instead of being posted.
        assertTrue(((String) bob.await("rt_message").get("text")).startsWith("You may not write"));
    }

    /** A moderator's chat settings list the bans, lift one, and clear the chat. */
    @Test
    public void aModeratorChangesTheChatSettings() throws Exception {
        server.makeModerator(me);
        Peer bob = bob();
        write(bob, "en");
        ChatActivity chat = openChat(null);
        // Bans Bob through the client directly, then waits until the chat has loaded.
        chat.client.sendChatComplaint(bob.id, 60, "spam");
        waitFor(() -> !shown(chat).isEmpty());

        click(chat.findViewById(R.id.buttonChatSettings));
        Dialog settings = ShadowDialog.getLatestDialog();
        // The dialog wraps its list in ListViewWithEmptyLabel, and the rows are read from the
        // inner ListView.
        ListView bans = ((ListViewWithEmptyLabel) settings.findViewById(R.id.chatSettings_listItems)).getListView();
        waitFor(() -> banOf(bans, bob) != null);
        click(banOf(bans, bob).findViewById(R.id.button));
        waitFor(() -> banOf(bans, bob) == null);

        click(settings.findViewById(R.id.textViewClearChat));
        // Clearing closes the dialog and empties the list. Bob's fresh load then gets an empty
        // array from the server.
        waitFor(() -> !settings.isShowing() && shown(chat).isEmpty());
        bob.send("cmd", "chat_load", "lang", "en");
        assertTrue(((JSONArray) bob.await("chat_load").get("data")).isEmpty());
    }

    /** The row of the ban list that names the peer, or null. */
    private static View banOf(ListView bans, Peer peer) {
        // The adapter may still be null while bans load. Each row is built anew with getView and
        // matched by the name in textView1.
        for (int i = 0; bans.getAdapter() != null && i < bans.getAdapter().getCount(); i++) {
            View row = bans.getAdapter().getView(i, null, bans);
            if (peer.user.get("name").equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
