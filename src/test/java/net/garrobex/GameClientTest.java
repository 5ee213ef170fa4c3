package net.garrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandIn.waitFor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.user.UserSession;
import standin.GameServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class GameClientTest {
    private GameServer server;
    private GameClient client;

    @Before
    public void pointAtStandIn() throws Exception {
        server = StandIn.pointClientAt(RuntimeEnvironment.getApplication());
        client = GameClient.getInstance();
    }

    /**
     * With a stored token the client connects (the state listener hears it), authenticates and keeps
     * the profile the server sent.
     */
    @Test
    public void authenticatesAndStoresTheServersProfile() throws Exception {
        JSONObject user = server.signUp("Ann", "http://127.0.0.1/a.png");
        UserProfile stored = new UserProfile(user);
        // The stored name differs from the server's, so the "Ann" read back later proves that the
        // server's profile replaced the stored one.
        stored.name = "stale name";
        UserSession.saveProfile(stored);
        List<Object> authorized = new ArrayList<>();
        client.setEventConsumer("eventAuthorized", authorized::add);
        boolean[] connected = {false};
        client.setStateListener(new StateCallback() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
                connected[0] = true;
            }
        });

        client.reconnect();
        // waitFor idles the main looper every 20 ms for up to 30 s. The eventAuthorized consumer
        // firing marks the end of the auth exchange.
        waitFor(() -> !authorized.isEmpty());

        assertTrue(connected[0]);
        assertTrue(client.isAuthenticated());
        assertEquals(ApiError.READY, client.connectionState);
        assertTrue(server.received().stream().anyMatch(m -> "auth".equals(m.get("cmd"))
                && user.get("token").equals(((JSONObject) m.get("data")).get("token"))));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(client.context);
        assertEquals("Ann", prefs.getString("UserProfile:name", null));
        assertEquals(user.get("id"), prefs.getLong("UserProfile:id", 0));
        assertEquals(user.get("token"), UserSession.readToken());
    }

    /**
     * An invite to a room on another server, taken while not connected, makes that server the
     * current one (here the same server under another URL).
     */
    @Test
    public void anInviteElsewhereTakenOfflineMovesTheClientThere() throws Exception {
        UserSession.saveProfile(new UserProfile(server.signUp("Cy", null)));
        client.context = RuntimeEnvironment.getApplication();
        String other = server.wsUrl().substring(0, server.wsUrl().length() - 1);

        client.connectToGame(other, 42);
        waitFor(() -> client.isAuthenticated());

        // Both the live URL and the persisted "net:currentWs" must switch to the invite's server.
        assertEquals(other, client.getWsUrl());
        assertEquals(other, PreferenceManager.getDefaultSharedPreferences(client.context).getString("net:currentWs", null));
    }

    /** An unknown token reaches the auth_error handler and leaves no token stored. */
    @Test
    public void aWrongTokenEndsInTheAuthErrorPath() throws Exception {
        UserProfile stored = new UserProfile(server.signUp("Bob", null));
        stored.token = "no such token";
        UserSession.saveProfile(stored);
        List<JSONObject> errors = new ArrayList<>();
        client.setMessageHandler("auth_error", errors::add);

        client.reconnect();
        waitFor(() -> !errors.isEmpty());

        assertFalse(client.isAuthenticated());
        // The auth_error path must leave no token stored, not the wrong one.
        assertNull(UserSession.readToken());
    }
}
