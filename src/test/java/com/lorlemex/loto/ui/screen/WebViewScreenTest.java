/*
 * Opens the news and about screens from the signed-in start screen through FromStart. It checks
 * that the WebView loaded the server's pages and that a news visit is recorded. It also checks
 * that a market link leaves the page as an outside ACTION_VIEW Intent.
 */
package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorlemex.loto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.user.UserSession;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreenTest {
    /**
     * Set before each test; its httpUrl is the base of both expected page addresses.
     */
    private GameServer server;

    @Before
    public void signIn() throws Exception {
        // Each test starts signed in as "Reader" at a fresh server.
        server = FromStart.standIn();
        FromStart.signIn(server, "Reader");
    }

    @Test
    public void newsAndAboutShowTheServersPages() throws Exception {
        WebView news = FromStart.open(R.id.linkNews, WebViewScreen.class).findViewById(R.id.webView);
        assertEquals(server.httpUrl() + "/news/en.html", shadowOf(news).getLastLoadedUrl());
        // The news visit is stored as the "news_visited" flag; the about page is not checked for
        // one.
        assertTrue(UserSession.readBoolean("news_visited"));

        WebView about = FromStart.open(R.id.about, WebViewScreen.class).findViewById(R.id.webView);
        assertEquals(server.httpUrl() + "/about/en.html", shadowOf(about).getLastLoadedUrl());
    }

    @Test
    public void aStoreLinkOpensOutsideThePage() throws Exception {
        WebViewScreen screen = FromStart.open(R.id.about, WebViewScreen.class);
        WebView page = screen.findViewById(R.id.webView);
        // This calls the client's shouldOverrideUrlLoading directly, as a tapped link would; only
        // the started Intent is checked, not the return value.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.lorlemex.lines");

        // This is null if nothing was started, and then the next assertion throws.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorlemex.lines", store.getDataString());
    }
}
