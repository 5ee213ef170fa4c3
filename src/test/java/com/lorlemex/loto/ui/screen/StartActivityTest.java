/*
 * Drives StartActivity in Robolectric, with the client pointed at a GameServer, and checks which
 * screen it opens with no token, a refused token and a known one. It also checks that the server's
 * profile wins over the stored one, that the menu links open their screens, that a partner app is
 * rewarded once, that back twice exits, and how a lost connection is shown. Each test gets a fresh
 * server from pointAtStandIn. Tests that need a user call startSignedIn, which also sets user. The
 * opened helper consumes each started Intent, so every check sees only the newest one.
 */
package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;
import com.lorlemex.loto.ui.screen.setup.SettingsScreen;
import com.lorlemex.loto.ui.screen.social.FriendsListActivity;
import com.lorlemex.loto.ui.screen.social.ShareActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.CurrencyDialog;
import app.user.UserSession;
import com.lorlemex.loto.util.Const;
import net.garrobex.GameClient;
import standin.GameServer;
import standin.StandIn;

/** StartActivity as the launcher starts it, with the real ApplicationWrapper, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Replaced before each test; tests search its received() list for the commands the client
     * sent.
     */
    private GameServer server;
    /**
     * Set only by startSignedIn, so it is null in tests that never call it.
     */
    private JSONObject user;

    @Before
    public void pointAtStandIn() throws Exception {
        // Runs before every test so each one talks to a server it just got, with no users or
        // messages from earlier tests.
        server = StandIn.pointClientAt(ApplicationWrapper.getInstance());
    }

    /** A user the stand-in knows, stored with stale values as a device keeps them between runs. */
    private StartActivity startSignedIn() throws Exception {
        // The avatar URL lies on the server's own http address so the image loader can fetch it;
        // the token in this JSON is what the auth check compares.
        user = server.signUp("Ann", server.httpUrl() + "/assets/img/ann.png");
        UserProfile stored = new UserProfile(user);
        // The stale name and the zero currencies mean that seeing "Ann" and the server's currency
        // values proves the screen shows the server's profile, not the saved one.
        stored.name = "Old name";
        stored.currency1 = 0L;
        stored.currency2 = 0L;
        UserSession.saveProfile(stored);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Once "Ann" shows, the auth reply has been applied, so callers can read the other fields
        // without waiting again.
        waitFor(() -> "Ann".equals(text(activity, R.id.usernameTextView)));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The started screen is the expected one and opens with the Intent it was given. */
    private static Intent opened(Activity from, Class<? extends Activity> screen) {
        // This takes the Intent off the shadow's queue; if nothing was started it is null, and
        // getComponent throws, which fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the target with the same Intent checks that the screen can start from the
        // extras it was given.
        Robolectric.buildActivity(screen, intent).setup();
        return intent;
    }

    @Test
    public void withoutATokenTheRegisterScreenOpens() {
        // No profile is saved here, so there is no token to send.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // There is no wait, so the register screen must already be started when setup returns.
        opened(activity, RegisterScreen.class);
    }

    @Test
    public void aTokenTheServerRefusesLeadsToTheRegisterScreen() throws Exception {
        UserProfile stored = new UserProfile(server.signUp("Bob", null));
        stored.token = "not a token of the server";
        UserSession.saveProfile(stored);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The refusal arrives asynchronously from the server, so this polls until some screen is
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened(activity, RegisterScreen.class);
    }

    @Test
    public void aKnownTokenShowsTheServersNameAvatarAndCurrencies() throws Exception {
        StartActivity activity = startSignedIn();

        // These are the values the server holds for a new user, as the screen formats them, in
        // place of the stored zeros.
        assertEquals("1.000", text(activity, R.id.currency1TextView));
        assertEquals("10", text(activity, R.id.currency2TextView));
        ImageView avatar = activity.findViewById(R.id.userAvatarImageView);
        // The avatar counts as loaded only once RoundedBitmapDisplayer has set its
        // RoundedDrawable.
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        // The auth command must carry exactly the token the server issued at signUp.
        assertTrue(server.received().stream().anyMatch(m -> "auth".equals(m.get("cmd"))
                && user.get("token").equals(((JSONObject) m.get("data")).get("token"))));
    }

    /** An error the server sends without a code is passed over; an unknown user's error after it leads to the register screen. */
    @Test
    public void anErrorWithoutACodeIsPassedOver() throws Exception {
        StartActivity activity = startSignedIn();
        // sessionOf finds this user's connection, so pushed messages reach this client.
        GameServer.Session session = server.sessionOf((Long) user.get("id"));
        // The two errors are pushed in this order: first one without a code, then ENUSR.
        session.push(GameServer.map("cmd", "error"));
        session.push(GameServer.map("cmd", "error", "code", "ENUSR"));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened(activity, RegisterScreen.class);
    }

    @Test
    public void theMenuOpensItsScreens() throws Exception {
        StartActivity activity = startSignedIn();
        // buttons and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] buttons = {R.id.play, R.id.linkSettings, R.id.linkLeaderBoard, R.id.linkFriends, R.id.linkShare,
                R.id.buttonAddCoins};
        Class[] screens = {NewGameScreenActivity.class, SettingsScreen.class, RatingFragmentsScreen.class,
                FriendsListActivity.class, ShareActivity.class, BillingScreen.class};
        // opened consumes each Intent before the next click, so every check sees only that click's
        // screen.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            opened(activity, screens[i]);
        }
        activity.findViewById(R.id.linkNews).performClick();
        assertEquals(server.httpUrl() + "/news/en.html", opened(activity, WebViewScreen.class).getStringExtra("url"));
        activity.findViewById(R.id.about).performClick();
        assertEquals(server.httpUrl() + "/about/en.html", opened(activity, WebViewScreen.class).getStringExtra("url"));

        // The popup is filled asynchronously, so this waits until it shows and its name field
        // reads "Ann".
        activity.findViewById(R.id.userAvatarImageView).performClick();
        waitFor(() -> activity.avatarPopup.isShowing()
                && "Ann".equals(((TextView) activity.avatarPopup.getContentView().findViewById(R.id.usernameTextView)).getText().toString()));
    }

    @Test
    public void anInstalledPartnerAppEarnsTenCrystalsOnce() throws Exception {
        // The partner package is installed in the shadow package manager before the activity
        // starts, so the start-up check can find it.
        PackageInfo uno = new PackageInfo();
        uno.packageName = Const.partnerAppUnoPackageId;
        shadowOf(ApplicationWrapper.getInstance().getPackageManager()).installPackage(uno);

        StartActivity activity = startSignedIn();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CurrencyDialog);

        // The flag is stored and the crystals rise from 10 to 20 as the server's reward arrives.
        assertTrue(UserSession.readBoolean("checkforinstall_uno"));
        assertEquals("20", text(activity, R.id.currency2TextView));
        assertTrue(server.received().stream().anyMatch(m -> "partner_app_installed".equals(m.get("cmd"))
                && Const.partnerAppUnoPackageId.equals(m.get("pkg"))));

        // Claimed once: the next start of the app asks no more.
        int claims = server.received().size();
        // Pointing the client again gives a second app start; skip(claims) looks only at commands
        // sent after the first start.
        StandIn.pointClientAt(ApplicationWrapper.getInstance());
        Robolectric.buildActivity(StartActivity.class).setup();
        // Waiting for facade_list gives the second start time to send its commands before the
        // noneMatch check.
        waitFor(() -> server.received().stream().skip(claims).anyMatch(m -> "facade_list".equals(m.get("cmd"))));
        assertTrue(server.received().stream().skip(claims).noneMatch(m -> "partner_app_installed".equals(m.get("cmd"))));
    }

    @Test
    public void backTwiceLeavesForTheHomeScreen() throws Exception {
        StartActivity activity = startSignedIn();

        // The first back only shows the toast and starts nothing.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The second back starts an Intent with CATEGORY_HOME.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aLostServerIsShownAndTheClientReconnectsWhenItIsBack() throws Exception {
        StartActivity activity = startSignedIn();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The status view is taken as the last child of the content view, so it must be appended
        // there.
        TextView status = (TextView) content.getChildAt(content.getChildCount() - 1);
        try {
            // comeBack sits in finally so a failed wait does not leave the server away for the
            // rest of the test.
            server.goAway();
            waitFor(() -> status.getVisibility() == View.VISIBLE
                    && activity.getString(R.string.gameserver_connection_lost).equals(status.getText().toString()));
        } finally {
            server.comeBack();
        }
        // The reconnect is complete only when the client is authenticated again and the status
        // view is hidden.
        waitFor(() -> GameClient.getInstance().isAuthenticated() && status.getVisibility() == View.GONE);
    }
}
