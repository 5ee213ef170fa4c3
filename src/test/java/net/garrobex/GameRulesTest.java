package net.garrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.os.Looper;

import com.lorlemex.loto.events.game.CellStateUpdate;
import com.lorlemex.loto.util.beans.game.Card;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.user.UserSession;
import standin.GameServer;
import standin.StandIn;

/** The rules the game screens rest on, as the client applies what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private final CurrentGameBean bean = CurrentGameBean.getInstance();
    private GameServer server;
    private GameClient client;
    private int seen;

    @Before
    public void connected() throws Exception {
        server = StandIn.pointClientAt(RuntimeEnvironment.getApplication());
        // A fresh client per test, so handlers and counters from an earlier test are not carried
        // over.
        GameClient.resetInstance();
        client = GameClient.getInstance();
        // The bean is a shared singleton, so both the game and the results are cleared.
        bean.clear();
        bean.clearResults();
        UserSession.saveProfile(new UserProfile(server.signUp("Cy", null)));
        client.reconnect();
        waitFor(client::isAuthenticated);
        // The lobby's room_join_ok, which clears the game, follows auth_ok.
        earlierAnswersHandled();
        // Messages before this index belong to the setup. count and sent look only past it.
        seen = server.received().size();
    }

    /** The stand-in answers in order: once a profile sync's answer is in, every earlier answer was handled. */
    private void earlierAnswersHandled() throws Exception {
        boolean[] synced = {false};
        client.setEventConsumer("eventPrUpd", profile -> synced[0] = true);
        client.syncProfile();
        waitFor(() -> synced[0]);
        // Removed afterwards so that later profile syncs don't reach this consumer.
        client.setEventConsumer("eventPrUpd", null);
    }

    /** A mark's "tm" counts from the round's start, which tsync gives as time already played. */
    @Test
    public void marksAreTimedFromTheRoundsStart() throws Exception {
        // dt 5000 means 5 s already played. A mark sent right after must have tm in [5000, 6000),
        // allowing under a second of delay.
        client.dispatchEvent(json("{\"cmd\":\"tsync\",\"dt\":5000}"));

        client.sendMark(0, 1, 2, 15, false);

        waitFor(() -> count("mark") == 1);
        long tm = (Long) sent("mark").get("tm");
        assertTrue("tm " + tm, tm >= 5000 && tm < 6000);
    }

    /** Numbers still to come are drawn in the server's order; the shown ones are kept newest first. */
    @Test
    public void barrelsKeepTheServersOrder() {
        client.dispatchEvent(json("{\"cmd\":\"game_status\",\"state\":2,\"options\":{\"speed\":5000,\"users\":2,"
                + "\"mode\":\"long\"},\"allBarrels\":[5,6,7],\"users\":[],\"barrels\":[1,2,3],\"cards\":[],\"stat\":[]}"));

        assertEquals(Arrays.asList(5, 6, 7), bean.allBarrels);
        // Shown barrels reverse the server's [1,2,3] into newest first.
        assertEquals(Arrays.asList(3, 2, 1), bean.getVisibleBarrels());
    }

    /** Each game's results replace the last game's, the numbers left undrawn included. */
    @Test
    public void resultsAreThoseOfTheLastGame() {
        client.dispatchEvent(json("{\"cmd\":\"room_close\",\"data\":[{\"id\":1,\"delta1\":100,\"name\":\"A\"},"
                + "{\"id\":2,\"delta1\":-100,\"name\":\"B\"}],\"barrelsLeft\":[10,20]}"));
        client.dispatchEvent(json("{\"cmd\":\"room_close\",\"data\":[{\"id\":2,\"delta1\":200,\"name\":\"B\"}],"
                + "\"barrelsLeft\":[30]}"));

        assertEquals(Arrays.asList(30), bean.barrelsLeft);
        assertEquals(1, bean.gameResults.size());
        // Only the second game's single result is left, with its delta1 of 200 as the reward.
        assertEquals(Long.valueOf(200), bean.gameResults.get(0).reward);
    }

    /** "twice_login" rejoins the saved room, five times at most. */
    @Test
    public void twiceLoginRejoinsAtMostFiveTimes() throws Exception {
        bean.setCurrentGameId(42);
        for (int i = 0; i < 7; i++) {
            // Seven twice_login errors must yield only five rejoins; the two past the limit send
            // nothing.
            client.dispatchEvent(json("{\"cmd\":\"join_error\",\"code\":\"twice_login\"}"));
        }

        waitFor(() -> count("room_join") == 5);
        assertEquals(42L, sent("room_join").get("id"));
        // Still five after 300 ms, so no rejoin past the limit arrives late.
        Thread.sleep(300);
        assertEquals(5, count("room_join"));
        // The stand-in's no_room answers, which clear the game: none is left to clear the next test's.
        earlierAnswersHandled();
    }

    /** A number pushed off the six shown while its cell is open turns the cell missed; a marked cell stays. */
    @Test
    public void aNumberLeftUnmarkedIsMissed() {
        // 15 sits at index 1 with state 0 (open), and 16 sits at index 10 with state 1 (marked).
        JSONArray row = (JSONArray) JSONValue.parse("[[1,15,0,0,0,0,0,0,0],[0,16,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0]]");
        JSONArray stat = (JSONArray) JSONValue.parse("[[0,0,0,0,0,0,0,0,0],[0,1,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0]]");
        bean.ownCards.add(Card.fromJSON(row, stat));
        List<CellStateUpdate> updates = new ArrayList<>();
        client.setEventConsumer("cellStateUpd", u -> updates.add((CellStateUpdate) u));

        // After 45, the six shown are 45 down to 40, so 15 and 16 are pushed off. The open 15
        // turns 2, and the marked 16 stays 1.
        for (int n : new int[] {15, 16, 40, 41, 42, 43, 44, 45}) {
            bean.addBarrel(n);
        }
        // Delivers the cellStateUpd events posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(2), bean.ownCards.get(0).mask.get(1));
        assertEquals(Integer.valueOf(1), bean.ownCards.get(0).mask.get(10));
        // Only one update is expected, for index 1; the marked cell sends none.
        assertEquals(1, updates.size());
        assertEquals(1, updates.get(0).posInArray);
        assertEquals(2, updates.get(0).newState);
    }

    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    private int count(String cmd) {
        return (int) server.received().subList(seen, server.received().size()).stream()
                .filter(m -> cmd.equals(m.get("cmd"))).count();
    }

    private JSONObject sent(String cmd) {
        return server.received().subList(seen, server.received().size()).stream()
                .filter(m -> cmd.equals(m.get("cmd"))).findFirst().get();
    }
}
