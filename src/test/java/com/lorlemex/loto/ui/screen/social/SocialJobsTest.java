/*
 * Exercises the friends, user search, messaging, gift and share screens under Robolectric against
 * the GameServer that setup creates, with Ann signed up on it. Each test signs up other users as
 * Peers, starts a screen through start, which returns only after that screen's client has
 * authenticated, then drives views and checks the UI along with what the server logged or a Peer
 * received. The helpers search, openConversation and giftDialog chain the steps that reach a
 * result grid, an open conversation or the gift dialog. The static counter names lives across
 * tests, so unique gives each test's users names that differ from earlier tests'.
 */
package com.lorlemex.loto.ui.screen.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserRelation;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.BaseGameActivity;
import app.ui.UiUtils;
import app.ui.popup.ProfileDialog;
import app.user.UserSession;
import standin.GameServer;
import standin.Peer;
import standin.StandIn;

/**
 * The Robolectric runner supplies the Application and the shadows of the main Looper, toasts,
 * dialogs, popups and started activities that the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Bumped on each unique call. It is static because JUnit builds a new test instance per
     * method, and an instance field would restart at zero every time.
     */
    private static int names;
    /**
     * Used to build intents, read string resources and reach the package-manager and popup
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /**
     * Ann's server id, set in setup. Tests compare it with the uid fields that Bob's side
     * receives.
     */
    private long me;

    @Before
    public void signedUpAtTheStandIn() throws Exception {
        // Aims the app's client at a fresh GameServer, so every screen started later in the test
        // connects there.
        server = StandIn.pointClientAt(app);
        // A null second argument signs up with no avatar URL.
        // aUserWithoutAPhotoScrolledToShowsNone passes a URL in that place for its users with
        // photos.
        JSONObject user = server.signUp("Ann", null);
        // json-simple returns integers as Long, hence the cast. The server-side values compared
        // with me are Longs as well.
        me = (Long) user.get("id");
        // Ann's profile is saved before any screen is built, so the session is already in place
        // when a screen starts.
        UserSession.saveProfile(new UserProfile(user));
    }

    /**
     * setup() takes the activity through create, start and resume. waitFor then polls until the
     * client reports it is authenticated, so no click races the login. The type bound lets callers
     * read fields of their own activity subclass.
     */
    private static <T extends BaseGameActivity> T start(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> activity.client.isAuthenticated());
        return activity;
    }

    private static String unique(String name) {
        // The third call with "Bob" gives "Bobx3" followed by the last five digits or fewer of
        // nanoTime, for example "Bobx312345".
        return name + "x" + (++names) + System.nanoTime() % 100000;
    }

    /** Bob asks; Ann finds him, accepts in his profile, and the grid shows him as a friend. */
    @Test
    public void aRequestAcceptedInTheProfileMakesBothFriends() throws Exception {
        Peer bob = Peer.signUp(server, unique("Bob"));
        // Bob asks Ann before her screen opens, so her relation list starts out holding his
        // pending request.
        bob.post("/api/friends/add", "id", "" + me);
        FriendsListActivity screen = start(FriendsListActivity.class, null);

        search(screen, (String) bob.user.get("name"));
        GridView results = screen.findViewById(R.id.usersSearchGridView);
        // Position 0 is taken to be Bob because his unique name matches only him.
        results.performItemClick(null, 0, 0);
        // The profile opens as a popup window, not a dialog, so it is read from the application's
        // latest popup.
        ProfileDialog profile = (ProfileDialog) shadowOf(app).getLatestPopupWindow();
        View add = profile.getContentView().findViewById(R.id.button);
        // The button turns visible asynchronously, and clicking before that would test nothing.
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();

        GridView friends = screen.findViewById(R.id.fragment_friendsscreen_gridView);
        // The wait needs both the single entry and its state set to true. The count alone would
        // already be 1 while the request was still pending.
        waitFor(() -> friends.getAdapter().getCount() == 1 && ((UserRelation) friends.getAdapter().getItem(0)).state);
        // Passing a null convertView makes the adapter inflate a fresh row for inspection.
        View row = friends.getAdapter().getView(0, null, friends);
        assertEquals(bob.user.get("name"), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.buttonGoToMessages).getVisibility());
        // Reading Bob's own relations checks the acceptance on the server from the other side.
        JSONObject seenByBob = (JSONObject) ((JSONArray) bob.post("/api/userrelations/get")).get(0);
        assertEquals(me, seenByBob.get("id"));
        assertEquals(true, seenByBob.get("state"));
    }

    private static void search(FriendsListActivity screen, String query) throws Exception {
        ((SearchView) screen.findViewById(R.id.userNameSearchView)).setQuery(query, true);
        GridView results = screen.findViewById(R.id.usersSearchGridView);
        // Returns once the grid has at least one result, so callers can read the adapter directly.
        waitFor(() -> results.getAdapter().getCount() > 0);
    }

    /** Scrolled down the found users, past those with a photo: a user without one shows none. */
    @Test
    public void aUserWithoutAPhotoScrolledToShowsNone() throws Exception {
        String name = unique("Pat");
        // Ten users without a photo and ten with one share a single unique name, so one search
        // returns all twenty.
        for (int i = 0; i < 10; i++) {
            server.signUp(name, null);
        }
        for (int i = 0; i < 10; i++) {
            server.signUp(name, server.httpUrl() + "/avatars/pat.png");
        }
        FriendsListActivity screen = start(FriendsListActivity.class, null);
        GridView results = screen.findViewById(R.id.usersSearchGridView);
        search(screen, name);
        // Running pending main-thread work lets the adapter lay out its rows before the scrolling
        // measures positions.
        shadowOf(Looper.getMainLooper()).idle();

        // Each pass scrolls half a grid height, until the last adapter position is laid out.
        while (results.getLastVisiblePosition() < results.getAdapter().getCount() - 1) {
            results.scrollListBy(results.getHeight() / 2);
        }

        // Only the rows laid out at the end are checked. Child i corresponds to adapter position
        // firstVisible plus i.
        for (int i = 0; i < results.getChildCount(); i++) {
            Drawable photo = ((ImageView) results.getChildAt(i).findViewById(R.id.avatar)).getDrawable();
            if (((BaseUserProfile) results.getItemAtPosition(results.getFirstVisiblePosition() + i)).avatar == null) {
                // A user with a null avatar must not be showing the avatar_not_loaded placeholder,
                // which a recycled row could otherwise leave behind.
                assertTrue(photo == null || shadowOf(photo).getCreatedFromResId() != R.drawable.avatar_not_loaded);
            }
        }
    }

    /** A name finds its user; a blank query sends nothing, and clearing it shows the friends again. */
    @Test
    public void searchFindsAUserByNameAndAnEmptyQueryIsIgnored() throws Exception {
        Peer zed = Peer.signUp(server, unique("Zed"));
        FriendsListActivity screen = start(FriendsListActivity.class, null);
        SearchView searchView = screen.findViewById(R.id.userNameSearchView);
        GridView results = screen.findViewById(R.id.usersSearchGridView);

        // A blank query is submitted first. The final assertion checks that it never became a
        // search_user command.
        searchView.setQuery("   ", true);
        // The name is upper-cased, so the search must match regardless of case.
        search(screen, ((String) zed.user.get("name")).toUpperCase());

        assertEquals(1, results.getAdapter().getCount());
        // The cast to long makes assertEquals compare two primitives rather than a Long with a
        // boxed value.
        assertEquals(zed.id, (long) ((BaseUserProfile) results.getAdapter().getItem(0)).id);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertFalse(server.received().stream().anyMatch(m -> "search_user".equals(m.get("cmd"))
                && ((String) m.get("data")).trim().isEmpty()));
        // Clearing the query without submitting it hides the results grid and brings back the
        // swiperefresh friends view.
        searchView.setQuery("", false);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.swiperefresh).getVisibility());
    }

    /** The conversation as a friend's row opens it: Ann's message reaches Bob, Bob's shows on Ann's screen. */
    @Test
    public void aMessageSentByOneIsReadByTheOther() throws Exception {
        Peer bob = Peer.signUp(server, unique("Bob"));
        MessagesActivity screen = openConversation(bob);

        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Hello Bob");
        screen.findViewById(R.id.messageSendButton).performClick();
        // await waits until a conv_write command reaches Bob. Its data carries the text and Ann's
        // uid as sender.
        JSONObject got = (JSONObject) bob.await("conv_write").get("data");
        assertEquals("Hello Bob", got.get("content"));
        assertEquals(me, got.get("uid"));

        // Bob writes into the same conversation id. Ann's list goes from 1 to 2 entries, with his
        // message at index 1.
        bob.send("cmd", "conv_write", "cid", screen.conversation.id, "content", "Hi Ann");
        ListView list = screen.findViewById(R.id.messagesGridView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Hi Ann", ((ConversationMessage) list.getAdapter().getItem(1)).content);
    }

    /**
     * The extras name and uid pick the partner. The wait lasts until the screen has loaded its
     * conversation, which the tests then use for its id.
     */
    private MessagesActivity openConversation(Peer bob) throws Exception {
        Intent intent = new Intent(app, MessagesActivity.class);
        intent.putExtra("name", (String) bob.user.get("name"));
        intent.putExtra("uid", bob.id);
        MessagesActivity screen = start(MessagesActivity.class, intent);
        waitFor(() -> screen.conversation != null);
        return screen;
    }

    /**
     * Clicking the gift button opens a dialog, taken here as the latest one shown.
     */
    private static android.app.Dialog giftDialog(MessagesActivity screen) {
        screen.findViewById(R.id.buttonGift).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** A gift leaves the giver's coins for the receiver's; the dialog says so and shows the coins left. */
    @Test
    public void aGiftMovesCoins() throws Exception {
        Peer bob = Peer.signUp(server, unique("Bob"));
        android.app.Dialog gift = giftDialog(openConversation(bob));
        ((EditText) gift.findViewById(R.id.giftAmountEditText)).setText("300");
        gift.findViewById(R.id.buttonGift).performClick();

        TextView info = gift.findViewById(R.id.textViewInfo);
        // Waiting on the info text tells the test that the server has answered. The balances then
        // must have moved by exactly 300, from START_COINS to START_COINS - 300 for Ann and
        // START_COINS + 300 for Bob.
        waitFor(() -> info.getText().toString().contains("300"));
        assertEquals(GameServer.START_COINS - 300, server.user(me).get("currency1"));
        assertEquals(GameServer.START_COINS + 300, server.user(bob.id).get("currency1"));
        // The dialog's coin count must match Ann's balance on the server, as formatted by
        // UiUtils.formatScaled.
        assertEquals(UiUtils.formatScaled((Long) server.user(me).get("currency1")),
                ((TextView) gift.findViewById(R.id.currency1TextView)).getText().toString());
    }

    /** Amounts that aren't a number, or more than the coins owned, are refused before anything is sent. */
    @Test
    public void aGiftOfABadAmountIsRefused() throws Exception {
        Peer bob = Peer.signUp(server, unique("Bob"));
        android.app.Dialog gift = giftDialog(openConversation(bob));
        EditText amount = gift.findViewById(R.id.giftAmountEditText);

        // Non-numeric input gets the invalid_gift_amount toast.
        amount.setText("lots");
        gift.findViewById(R.id.buttonGift).performClick();
        assertEquals(app.getString(R.string.invalid_gift_amount), ShadowToast.getTextOfLatestToast());
        // START_COINS + 1 is one coin more than Ann has, so the toast names START_COINS as the
        // largest gift.
        amount.setText("" + (GameServer.START_COINS + 1));
        gift.findViewById(R.id.buttonGift).performClick();
        assertEquals("The largest gift is " + GameServer.START_COINS, ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may have reached the server as a send_gift to Bob.
        assertFalse(server.received().stream().anyMatch(m -> "send_gift".equals(m.get("cmd")) && bob.id == (Long) m.get("id")));
    }

    /** Deleting empties the conversation on the server too, and goes back to the friends. */
    @Test
    public void deletingAConversationEmptiesIt() throws Exception {
        Peer bob = Peer.signUp(server, unique("Bob"));
        MessagesActivity screen = openConversation(bob);
        // One message from Bob gives the deletion something to remove.
        bob.send("cmd", "conv_write", "cid", screen.conversation.id, "content", "Hi Ann");
        ListView list = screen.findViewById(R.id.messagesGridView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        screen.findViewById(R.id.buttonDeleteConv).performClick();
        // Confirms the alert's positive button. Idling the looper then runs the delete callbacks
        // that were posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        // After a delete, the screen goes back to the friends list.
        assertEquals(FriendsListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Bob reads the conversation from the server. The reply's nested data array holds the
        // messages and must be empty.
        bob.send("cmd", "conv_read", "cid", screen.conversation.id, "uid2", me);
        assertTrue(((JSONArray) ((JSONObject) bob.await("conv_read").get("data")).get("data")).isEmpty());
    }

    /** A conversation that could not be loaded (its player is gone) is not deleted: the screen says so and stays. */
    @Test
    public void aConversationNotLoadedIsNotDeleted() throws Exception {
        Intent intent = new Intent(app, MessagesActivity.class);
        intent.putExtra("name", "Gone");
        // No signed-up user has the uid Long.MAX_VALUE, so loading the conversation fails.
        intent.putExtra("uid", Long.MAX_VALUE);
        MessagesActivity screen = start(MessagesActivity.class, intent);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The load error appears as a TextView added last to the activity's content root, and the
        // test waits for that view and its text.
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof TextView && app.getString(R.string.error_loading_conversation)
                .equals(((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString()));

        screen.findViewById(R.id.buttonDeleteConv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The delete is refused with the try-again toast, and no activity is started.
        assertEquals(app.getString(R.string.an_error_occurred_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /** Each network's link sends the share text to that app; review opens the store page. */
    @Test
    public void eachShareTargetGetsItsIntent() throws Exception {
        // Built directly rather than through start, so nothing waits on the screen's client here.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // links and apps are parallel arrays: clicking link i must send to the package at index i.
        int[] links = {R.id.linkFacebook, R.id.linkVkontakte, R.id.linkTelegram, R.id.linkWhatsApp, R.id.linkOdnoklassniki};
        String[] apps = {"com.facebook.katana", "com.vkontakte.android", "org.telegram.messenger", "com.whatsapp", "ru.ok.android"};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(apps[i], sent.getPackage());
            // The shared text ends with the app's store details link.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lorlemex.loto"));
        }
        screen.findViewById(R.id.linkReview).performClick();
        assertEquals("market://details?id=com.lorlemex.loto", shadowOf(screen).getNextStartedActivity().getDataString());

        // An app that isn't installed is offered from its store page.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, market);
        screen.findViewById(R.id.linkWhatsApp).performClick();
        assertEquals(store.getData(), shadowOf(screen).getNextStartedActivity().getData());
        // Turned back off so the e-mail click below is not subject to resolution checks.
        shadowOf(app).checkActivities(false);

        screen.findViewById(R.id.linkSendEmail).performClick();
        // The e-mail link starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The subject ends with "/" and Ann's id.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("/" + me));
    }
}
