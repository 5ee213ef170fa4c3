/*
 * Feeds GCM pushes through GcmBroadcastReceiver and GcmIntentService, then checks what each push
 * type produces. When the app's process is marked cached, a push becomes a notification whose
 * content intent opens the screen for that type. With a screen open and signed in, the push
 * instead shows a dialog or toast there, or updates the stored balance. The pushed helper builds
 * the receive intent from an array whose first slot is the expected screen, whose second is the
 * type and whose remaining slots are key/value extras. It takes the service the receiver started
 * and calls onHandleIntent on it directly, so handling completes before the test's next line.
 */
package com.lorlemex.loto.util.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.AboutScreen;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.ui.screen.social.FriendsListActivity;
import com.lorlemex.loto.ui.screen.social.MessagesActivity;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.user.UserSession;
import standin.GameServer;
import standin.StandIn;
import util.ReflectionJsonMapper;

/** GCM pushes as GcmBroadcastReceiver hands them to GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    /**
     * Laid out as pushed reads it: the expected screen class, then the type, then key/value
     * strings. It is also compared by reference to find the invite among the pushes.
     */
    private static final Object[] INVITE = {NewGameScreenActivity.class, "game_invite", "id", "3", "bet", "100", "speed",
            "5000", "users", "2", "winner_take_all", "false", "isShort", "false", "srcId", "5", "srcName", "Bob", "url", "ws://x/"};
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * In the background each push type posts a notification, on the app's channel, that opens its
     * screen; a tapped invite or gift opens it with its dialog.
     */
    @Test
    public void inTheBackgroundEachPushTypeOpensItsScreen() throws Exception {
        // Ann is signed up on the default StandIn server, and her profile is saved before any push
        // arrives.
        UserSession.saveProfile(new com.lorlemex.loto.util.beans.internal.UserProfile(StandIn.server().signUp("Ann", null)));
        // Marks the process as cached, so the service treats every push as arriving in the
        // background.
        inTheBackground();
        Object[][] pushes = {
                {FriendsListActivity.class, "new_friend", "name", "Bob"},
                INVITE,
                {MessagesActivity.class, "conversation", "id", "1", "cid", "2", "uid", "5", "content", "hi", "name", "Bob"},
                {NewGameScreenActivity.class, "message"},
                {NewGameScreenActivity.class, "gift", "uid", "5", "srcName", "Bob", "count", "10", "itemsType", "1"},
                {BillingScreen.class, "dayly_gift"},
                {StartActivity.class, "news_upd"}};
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object[] push : pushes) {
            pushed(push);
            // Each push replaces the notification under the same id, so the one read here always
            // belongs to the push just sent.
            Notification shown = shadowOf(notifications).getNotification(181818);
            assertEquals(app.getString(R.string.notification_channel_id), shown.getChannelId());
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            // The push type is the failure message, which names the push whose screen was wrong.
            assertEquals(push[1].toString(), ((Class<?>) push[0]).getName(), opens.getComponent().getClassName());
            // For an invite or a gift, the notification is tapped and the started activity built.
            // The dialog must be a new one, showing the sender Bob.
            if (push == INVITE || push[1].equals("gift")) {
                Dialog before = ShadowDialog.getLatestDialog();
                shown.contentIntent.send();
                Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Robolectric.buildActivity(NewGameScreenActivity.class, tapped).setup();
                assertNotSame(before, ShadowDialog.getLatestDialog());
                assertEquals("Bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.usernameTextView)).getText().toString());
            }
        }
    }

    /** A tapped invite is shown once: back on its screen later, the screen connects as any other. */
    @Test
    public void aTappedInviteIsShownOnce() throws Exception {
        // Unlike the first test, this one points the client at a server, because the screen
        // resumed later has to authenticate.
        StandIn.pointClientAt(app);
        UserSession.saveProfile(new com.lorlemex.loto.util.beans.internal.UserProfile(StandIn.server().signUp("Ann", null)));
        inTheBackground();
        pushed(INVITE);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(181818).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<NewGameScreenActivity> screen = Robolectric.buildActivity(NewGameScreenActivity.class, tapped).setup();

        // Pausing and resuming the screen reconnects it, and the wait lasts until its client is
        // authenticated again.
        screen.pause().resume();
        waitFor(() -> screen.get().client.isAuthenticated());
        // Across every dialog shown, exactly one shows Bob, so resuming did not show the invite a
        // second time.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.usernameTextView) != null
                && "Bob".equals(((TextView) d.findViewById(R.id.usernameTextView)).getText().toString())).count());
        screen.pause().stop().destroy();
    }

    private void inTheBackground() {
        // A single running process with the app's package name and importance CACHED is what makes
        // the app count as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** With an older screen open, a message, a friend request, a gift (added to the balance) and an invite show there. */
    @Test
    public void inTheForegroundPushesReachTheOpenScreen() throws Exception {
        // The profile goes into BeanStoreManager here, not UserSession. The wait below makes sure
        // the screen has authenticated before any push arrives.
        JSONObject user = StandIn.server().signUp("Ann", null);
        BeanStoreManager.putUserProfile(ReflectionJsonMapper.toObject(UserProfile.class, user));
        AboutScreen screen = Robolectric.buildActivity(AboutScreen.class, new Intent(app, AboutScreen.class)).setup().get();
        // Signed in first: the profile the server sends then is not stored over the gift's.
        waitFor(() -> screen.connector.isAuth());

        // A message push carries its text in gcm.notification.body, so pushed adds no default body
        // and the popup shows this text.
        pushed(new Object[] {null, "message", "gcm.notification.body", "Server news"});
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Server news", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.animatedpopup_textView)).getText().toString());

        pushed(new Object[] {null, "new_friend", "name", "Bob"});
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is the adds_to_friends string with the sender's name in place of %s.
        assertEquals(app.getString(R.string.adds_to_friends).replace("%s", "Bob"), ShadowToast.getTextOfLatestToast());

        Dialog before = ShadowDialog.getLatestDialog();
        // The server holds the gift it pushes: the device adds it at once, and its sync then agrees.
        StandIn.server().user((Long) user.get("id")).put("currency1", GameServer.START_COINS + 10);
        // The stored currency1 must already be START_COINS + 10 when pushed returns, before the
        // dialog wait below.
        pushed(new Object[] {null, "gift", "uid", "5", "srcName", "Bob", "count", "10", "itemsType", "1"});
        assertEquals(GameServer.START_COINS + 10, PreferenceManager.getDefaultSharedPreferences(app).getLong("UserProfile:currency1", 0));
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("Bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.usernameTextView)).getText().toString());

        Dialog giftShown = ShadowDialog.getLatestDialog();
        pushed(INVITE);
        // Waits for a dialog that differs from the gift's. The invite dialog shows the bet of 100.
        waitFor(() -> ShadowDialog.getLatestDialog() != giftShown);
        assertEquals("100", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.betTextView)).getText().toString());
        screen.finish();
    }

    /** A push of that type with those extras (after the target screen), received and handled. */
    private void pushed(Object[] push) {
        // Every extra is put as a String, just as GCM delivers them.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", (String) push[1]);
        for (int i = 2; i < push.length; i += 2) {
            intent.putExtra((String) push[i], (String) push[i + 1]);
        }
        // Only pushes without their own body get a default title "Loto" and a body such as "A
        // gift".
        if (!intent.hasExtra("gcm.notification.body")) {
            intent.putExtra("gcm.notification.title", "Loto").putExtra("gcm.notification.body", "A " + push[1]);
        }
        new GcmBroadcastReceiver().onReceive(app, intent);
        // The receiver hands the push on by starting the service. That started intent is replayed
        // into a service built by Robolectric.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }
}
