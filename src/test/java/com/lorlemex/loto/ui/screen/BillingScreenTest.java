package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.lorlemex.loto.R;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.user.UserSession;
import config.AppConstants;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BillingScreenTest {
    private GameServer server;
    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        server = FromStart.standIn();
        user = FromStart.signIn(server, "Payer");
    }

    /**
     * Kept in a field for the teardown; every test opens the screen through openBilling, which
     * sets it.
     */
    private ActivityController<BillingScreen> billing;

    private ActivityController<BillingScreen> openBilling() throws Exception {
        billing = FromStart.controller(R.id.buttonAddCoins, BillingScreen.class);
        // Most actions need an authenticated client, so none is tapped before this.
        waitFor(() -> billing.get().client.isAuthenticated());
        return billing;
    }

    /** A screen left resumed would reconnect this test's client when the next test drops it. */
    @After
    public void closeBilling() {
        billing.pause().stop().destroy();
    }

    private long balance(String currency) {
        return (Long) server.user((Long) user.get("id")).get(currency);
    }

    /** Waits, as the clock runs, until the screen shows the stand-in's balance of the currency. */
    private void waitForShown(BillingScreen screen, int viewId, String currency, long expected) throws Exception {
        TextView view = screen.findViewById(viewId);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Dots are stripped before comparing, so shown text such as 1.100 matches 1100; each
            // poll moves the clock 100 ms so delayed updates run.
            return balance(currency) == expected && String.valueOf(expected).equals(view.getText().toString().replace(".", ""));
        });
    }

    @Test
    public void adsForCoinsAndForACrystalReportTheAdAfterTheStandInHasNone() throws Exception {
        BillingScreen screen = openBilling().get();
        long coins = balance("currency1");
        long crystals = balance("currency2");
        screen.findViewById(R.id.watch_ad_for_100coins).performClick();
        // The second tap comes while the first ad is still loading, which is what shows the wait
        // toast.
        screen.findViewById(R.id.watch_ad_for_100coins).performClick();
        assertEquals(screen.getString(R.string.wait_ad_loading), ShadowToast.getTextOfLatestToast());

        waitForShown(screen, R.id.currency1TextView, "currency1", coins + 100);
        // The error string has its %s placeholder filled with 3.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.error_loading_ads).replace("%s", "3")));
        // Lets six seconds of the screen's delayed work pass before the crystal ad is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        screen.findViewById(R.id.watch_ad_for_1gem).performClick();
        waitForShown(screen, R.id.currency2TextView, "currency2", crystals + 1);
    }

    /** An ad asked for offline fails as a network error; back online, the next tap asks for one again. */
    @Test
    public void anAdAskedForOfflineCanBeAskedForAgainOnline() throws Exception {
        BillingScreen screen = openBilling().get();
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.watch_ad_for_100coins).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.check_inet_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the clock moves three seconds so the failed request's follow-up work has
        // run before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(R.id.watch_ad_for_100coins).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the ad's load ends, as the next test needs
        // No wait toast means the new tap was not refused as an ad still loading.
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.wait_ad_loading)));
    }

    @Test
    public void aRewardedVideoPaysOnlyWhenTheSdkGrantsIt() throws Exception {
        openBilling();
        BillingScreen screen = billing.get();
        long coins = balance("currency1");
        screen.findViewById(R.id.rewardedVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.error_loading_ads).replace("%s", "3"), ShadowToast.getTextOfLatestToast());

        int sent = server.received().size();
        // Resuming before any reward was granted must not report a seen ad.
        billing.pause().resume();
        assertFalse(server.received().subList(sent, server.received().size()).stream()
                .anyMatch(m -> "bad_seen".equals(m.get("cmd"))));
        screen.onRewarded(new RewardItem() {
            public String getType() {
                return "coins";
            }

            public int getAmount() {
                return 1;
            }
        });
        billing.pause().resume();
        waitForShown(screen, R.id.currency1TextView, "currency1", coins + 100);
    }

    @Test
    public void theDailyGiftOnceADay() throws Exception {
        BillingScreen screen = openBilling().get();
        long coins = balance("currency1");
        screen.findViewById(R.id.becomeDaylyGift).performClick();
        waitForShown(screen, R.id.currency1TextView, "currency1", coins + 100);
        // The locally saved profile also shows the gift.
        assertEquals(coins + 100, UserSession.readProfile().currency1);

        screen.findViewById(R.id.becomeDaylyGift).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.getString(R.string.wait_one_day).equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(coins + 100, balance("currency1"));
    }

    @Test
    public void anInstalledPartnerAppPaysOnce() throws Exception {
        openBilling();
        BillingScreen screen = billing.get();
        long crystals = balance("currency2");
        screen.findViewById(R.id.llInstallLines).performClick();
        // Before the app is installed, the line opens its store page.
        assertEquals("market://details?id=" + AppConstants.LINES_PACKAGE, shadowOf(screen).getNextStartedActivity().getDataString());

        PackageInfo lines = new PackageInfo();
        lines.packageName = AppConstants.LINES_PACKAGE;
        shadowOf(screen.getPackageManager()).installPackage(lines);
        // The install is checked on resume, so the screen is paused and resumed after the package
        // is added.
        billing.pause().resume();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return UserSession.readBoolean("checkforinstall_lines") && UserSession.readProfile().currency2 == crystals + 10;
        });
        assertEquals(crystals + 10, balance("currency2"));
        // Every shown dialog is the reward dialog, and each states 10.
        for (Dialog reward : ShadowDialog.getShownDialogs()) {
            assertEquals("10", ((TextView) reward.findViewById(R.id.descriptionTextView)).getText().toString());
        }
        assertTrue(server.received().stream().anyMatch(m -> "partner_app_installed".equals(m.get("cmd"))
                && AppConstants.LINES_PACKAGE.equals(m.get("pkg"))));

        // Messages from here on are counted to show the bonus is not claimed twice.
        int sent = server.received().size();
        billing.pause().resume();
        screen.findViewById(R.id.llInstallLines).performClick();
        assertEquals(screen.getString(R.string.billing_install_app_done), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received().subList(sent, server.received().size()).stream()
                .noneMatch(m -> "partner_app_installed".equals(m.get("cmd"))));
    }
}
