/*
 * Drives MyFirebaseMessagingService with pushes shaped as FCM delivers them, for a signed-up Ann
 * on a local GameServer. The push helper builds the messaging intent from key/value pairs, starts
 * the service with it and idles the main looper, so any dialog, toast or preference change is in
 * place when it returns. With a screen open, each push type is checked by its visible effect. With
 * the process marked cached, pushes that have a notification part become notifications that open
 * StartActivity. The last test covers the isShort flag, a data-only message, and a new-friend push
 * after GameClient's static instance has been cleared.
 */
package com.mirator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.social.ShareActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.user.ConversationCache;
import app.user.UserSession;
import game.GameRecord;
import net.garrobex.DataCallback;
import net.garrobex.GameClient;
import standin.GameServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void signedUpAtTheStandIn() throws Exception {
        // Points the client at a fresh server, then saves Ann's profile, before any push or
        // screen.
        server = StandIn.pointClientAt(app);
        UserSession.saveProfile(new UserProfile(server.signUp("Ann", null)));
    }

    /** As FCM hands a push to the app: the service started with the push's keys as extras. */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // startCommand passes the intent to the service. Idling runs the UI work the service
        // posted.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * srcAvatar is empty and _gt is "long". The url points at a local port.
     */
    private static final String[] INVITE = {"type", "game_invite", "id", "5", "bet", "100", "speed", "5000", "users", "3",
            "winner_take_all", "false", "srcId", "7", "srcName", "Bob", "srcAvatar", "", "url", "ws://127.0.0.1:1", "_gt", "long"};

    /**
     * Copies the push and appends the extra pairs, so with(INVITE, "isShort", "true") gives the
     * INVITE array followed by those two strings.
     */
    private static String[] with(String[] push, String... more) {
        List<String> all = new ArrayList<>(List.of(push));
        Collections.addAll(all, more);
        return all.toArray(new String[0]);
    }

    /**
     * Reads a TextView in the latest dialog. Each check that uses it runs right after the push
     * that opened that dialog.
     */
    private static String shown(int textView) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(textView)).getText().toString();
    }

    @Test
    public void eachPushTypeReachesItsScreenInTheForeground() throws Exception {
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Pushes are sent only after ShareActivity's client has authenticated.
        waitFor(() -> screen.client.isAuthenticated());

        push(INVITE);
        assertEquals("Bob", shown(R.id.usernameTextView));
        push("type", "gift", "uid", "7", "srcName", "Bob", "srcAvatar", "", "count", "250", "itemsType", "1");
        // The gift dialog shows the count with a leading space.
        assertEquals(" 250", shown(R.id.currencyTextView));
        push("type", "conversation", "id", "1", "cid", "9", "uid", "7", "content", "Hello", "dt", "2020-01-01T10:00:00", "name", "Bob");
        assertEquals("Hello", shown(R.id.textViewContent));
        // A conversation push also flags the sender's uid, 7, in ConversationCache.
        assertTrue(ConversationCache.isNpcFlagged(7L));
        push("type", "new_friend", "name", "Bob");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
        push("type", "message", "gcm.notification.body", "News for all");
        assertEquals("News for all", shown(R.id.animatedpopup_textView));
        // news_visited is set first, so its removal shows that news_upd cleared it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("news_visited", true).commit();
        push("type", "news_upd");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("news_visited"));
        // A logout push leaves no saved token.
        push("type", "logout");
        assertNull(UserSession.readToken());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fcm_synced", true).commit();
        // A NEW_TOKEN intent with token t2 must clear the fcm_synced flag that was set just
        // before.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2")).create().startCommand(0, 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("fcm_synced"));
    }

    /** In the background a push with a notification part is shown as one that opens the app with its data. */
    @Test
    public void inTheBackgroundEachPushIsANotification() throws Exception {
        // The process is registered under this app's package and pid with importance CACHED, so
        // the service counts the app as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        String[] types = {"game_invite", "gift", "conversation", "new_friend", "message"};
        for (String type : types) {
            push("type", type, "gcm.notification.title", type, "gcm.notification.body", "Open the game");
        }
        // This conversation push has no title or body. It adds no notification, so the count stays
        // at the five types, yet uid 8 is still flagged.
        push("type", "conversation", "id", "2", "cid", "9", "uid", "8", "content", "Hi");

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(types.length, shown.size());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
        // The first notification opens StartActivity and carries the push's type as an extra.
        assertEquals("game_invite", opens.getStringExtra("type"));
        assertTrue(ConversationCache.isNpcFlagged(8L));
    }

    /** isShort is read as a boolean; a data-only message and a new friend before any client don't crash. */
    @Test
    public void theSlipsOnThePushPaths() throws Exception {
        List<GameRecord> invites = new ArrayList<>();
        // Invites delivered to GameClient's push:game_invite consumer are collected in arrival
        // order.
        GameClient.getInstance().setEventConsumer("push:game_invite", (DataCallback<GameRecord>) invites::add);
        push(with(INVITE, "isShort", "false"));
        push(with(INVITE, "isShort", "true"));
        // An isShort of "false" gives mode "long", and "true" gives "short".
        assertEquals("long", invites.get(0).options.mode);
        assertEquals("short", invites.get(1).options.mode);

        // A message push without a notification body must be handled without throwing.
        push("type", "message");

        // Clearing GameClient's static instance by reflection makes the next push work with a
        // client that does not exist yet.
        Field instance = GameClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Offline: the fresh client, which has no server yet, then switches none when its friends request fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        push("type", "new_friend", "name", "Bob");
        // After the new-friend push, a client instance exists.
        assertNotNull(GameClient.peekInstance());
    }
}
