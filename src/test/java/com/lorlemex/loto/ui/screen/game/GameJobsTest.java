package com.lorlemex.loto.ui.screen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.shawnlin.numberpicker.NumberPicker;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.user.UserSession;
import net.garrobex.GameClient;
import standin.GameServer;
import standin.Peer;
import standin.StandIn;

/** The game's jobs from the new-game screen on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    private GameServer server;
    private JSONObject user;
    private Peer peer;
    /**
     * The server's message count after setup. last() only looks past it, so setup's messages never
     * match.
     */
    private int seen;
    /** The game screen a test played on, paused after it: its late-number warnings stop. */
    private ActivityController<GameActivity> played;

    @Before
    public void signedUpAtTheStandIn() throws Exception {
        server = StandIn.pointClientAt(RuntimeEnvironment.getApplication());
        // A short start wait by default. Tests that need a second player raise it to 60000 so the
        // room keeps waiting.
        server.setStartWait(300);
        server.setSpeedScale(1);
        // The client and the game bean are process-wide; this resets them so an earlier test's
        // game does not leak in.
        GameClient.resetInstance();
        CurrentGameBean.getInstance().clear();
        CurrentGameBean.getInstance().clearResults();
        user = server.signUp("Ann", null);
        UserSession.saveProfile(new UserProfile(user));
        // Prizes off: the client asks for winner_take_all, as the peers' rooms below do.
        UserSettings settings = UserSession.readSettings();
        settings.prizes = false;
        UserSession.saveSettings(settings);
        seen = server.received().size();
    }

    @After
    public void leave() throws Exception {
        if (played != null) {
            // Paused before the client leaves the game.
            played.pause();
        }
        GameClient.getInstance().exitGame();
        GameClient.getInstance().disconnect();
        if (peer != null) {
            // closeBlocking returns only once the peer's connection is closed.
            peer.closeBlocking();
        }
    }

    /**
     * The chosen options go to the server (the prizes switch flipped: winner_take_all is its old
     * value); the room starts and all three "3for3" cards are dealt and shown.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void createsAGameWithTheChosenOptionsAndSeesItStart() throws Exception {
        // The h800dp qualifier gives room for all three cards, as checked at the end.
        NewGameScreenActivity screen = newGameScreen();
        ((Spinner) screen.findViewById(R.id.newGameScreenSpeedSpinner)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.newGameScreenGameModeSpinner)).setSelection(2);
        boolean prizes = UserSession.readSettings().prizes;
        screen.findViewById(R.id.newgameScreenFragment_switchprizes).findViewById(R.id.container).performClick();
        ((CheckBox) screen.findViewById(R.id.optionPrivateCheckBox)).performClick();
        // Two players, sent as users 2.
        pick(screen, 2);

        GameActivity game = play(screen);

        JSONObject options = (JSONObject) last("room_choose").get("options");
        // Speed position 0 is sent as 7500 and mode position 2 as "3for3"; the bet is the default
        // 100.
        assertEquals(7500L, options.get("speed"));
        assertEquals("3for3", options.get("type"));
        assertEquals(prizes, options.get("winner_take_all"));
        assertEquals(true, options.get("private"));
        assertEquals(2L, options.get("users"));
        assertEquals(100L, options.get("bet"));
        LinearLayout cards = game.findViewById(R.id.cardsContainer);
        // Each card is a grid of 27 cells; child 2 is the third card.
        waitFor(() -> cards.getChildCount() == 3 && ((GridView) cards.getChildAt(2)).getChildCount() == 27);
        // The third card must fit inside the container at this height.
        assertTrue(cards.getChildAt(2).getBottom() <= cards.getHeight());
    }

    /** The same options as an open room join it: both players are in one room, which starts when full. */
    @Test
    public void joinsAnOpenGame() throws Exception {
        server.setStartWait(60000);
        JSONObject bob = server.signUp("Bob", null);
        peer = new Peer(server, bob);
        peer.send("cmd", "room_choose", "options", GameServer.map("speed", 3500L, "winner_take_all", true,
                "bet", 100L, "type", "long", "private", false, "users", 2L));
        // The peer's room must exist before Ann asks, with equal options, so she joins it instead
        // of opening another.
        waitFor(() -> peer.last("room_join_ok") != null && peer.last("room_join_ok").get("id") != null);
        NewGameScreenActivity screen = newGameScreen();
        pick(screen, 2);

        GameActivity game = play(screen);

        waitFor(() -> peer.last("start_ok") != null);
        // The peer is told that Ann joined.
        assertEquals("Ann", ((JSONObject) peer.last("user_joined").get("profile")).get("name"));
        GridView players = game.findViewById(R.id.playersGridView);
        waitFor(() -> players.getAdapter().getCount() == 2);
    }

    /**
     * Marking each drawn number as it shows completes a row of a short game first: the screen names
     * this player the winner and the profile holds the other player's bet.
     */
    @Test
    public void playsToTheEndByMarkingTheDrawnNumbers() throws Exception {
        server.setStartWait(60000);
        // A small scale draws fast, so the game ends within the 90-second limit below.
        server.setSpeedScale(0.15);
        NewGameScreenActivity screen = newGameScreen();
        ((Spinner) screen.findViewById(R.id.newGameScreenGameModeSpinner)).setSelection(1);
        pick(screen, 2);
        GameActivity game = play(screen);
        JSONObject bob = server.signUp("Bob", null);
        peer = new Peer(server, bob);
        peer.send("cmd", "room_choose", "options", GameServer.map("speed", 3500L, "winner_take_all", true,
                "bet", 100L, "type", "short", "private", false, "users", 2L));
        GridView barrels = game.findViewById(R.id.barrelsGridView);
        LinearLayout cards = game.findViewById(R.id.cardsContainer);
        // Idles without a time limit until the first card has all 27 cells.
        while (cards.getChildCount() == 0 || ((GridView) cards.getChildAt(0)).getChildCount() < 27) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        GridView card = (GridView) cards.getChildAt(0);
        // add() is false for a cell already tapped, so each cell is tapped once.
        Set<Integer> tapped = new HashSet<>();

        long end = System.currentTimeMillis() + 90000;
        // The game is over once a showing dialog has the winner's name.
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.winnerNameTextView) == null) {
            assertTrue("the game did not end", System.currentTimeMillis() < end);
            for (int i = 0; i < barrels.getAdapter().getCount(); i++) {
                Integer drawn = (Integer) barrels.getAdapter().getItem(i);
                for (int n = 0; n < 27; n++) {
                    if (drawn.equals(cellNumber(card, n)) && tapped.add(n)) {
                        card.performItemClick(card.getChildAt(n), n, n);
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Lets the network threads move on between passes.
            Thread.sleep(10);
        }

        TextView winner = ShadowDialog.getLatestDialog().findViewById(R.id.winnerNameTextView);
        assertEquals(game.getString(R.string.you_win), winner.getText().toString());
        // The winner takes all of a 100 bet: Ann goes to 1100 and Bob to 900.
        waitFor(() -> UserSession.readProfile().currency1 == 1100L);
        assertEquals(900L, server.user((Long) bob.get("id")).get("currency1"));
        // The stored games count follows the server's.
        assertEquals(server.user((Long) user.get("id")).get("games_all"), UserSession.readProfile().games_all);
    }

    /** A number that was not drawn is refused by the server and its cell shows the miss. */
    @Test
    public void aWrongMarkIsShownAsMissed() throws Exception {
        GameActivity game = play(newGameScreen());
        LinearLayout cards = game.findViewById(R.id.cardsContainer);
        waitFor(() -> cards.getChildCount() == 1 && ((GridView) cards.getChildAt(0)).getChildCount() == 27);
        GridView card = (GridView) cards.getChildAt(0);
        int n = 0;
        // Skips blank cells (0) and numbers already drawn; the first cell left has not been drawn.
        while (cellNumber(card, n) == 0 || CurrentGameBean.getInstance().getVisibleBarrels().contains(cellNumber(card, n))) {
            n++;
        }
        View mask = card.getChildAt(n).findViewById(R.id.maskImageView);

        card.performItemClick(card.getChildAt(n), n, n);

        waitFor(() -> mask.getBackground() != null
                && shadowOf(mask.getBackground()).getCreatedFromResId() == R.drawable.cell_fail);
    }

    /**
     * Two numbers of the card drawn long ago, marked, are refused as missed. An armed close-missed
     * closes the first, for 2 crystals; the second, tapped after it, shows missed again.
     */
    @Test
    public void closeMissedClosesOneMissedCell() throws Exception {
        server.setStartWait(60000);
        server.setSpeedScale(0.1);
        NewGameScreenActivity screen = newGameScreen();
        pick(screen, 2);
        GameActivity game = play(screen);
        peer = new Peer(server, server.signUp("Bob", null));
        peer.send("cmd", "room_choose", "options", GameServer.map("speed", 3500L, "winner_take_all", true,
                "bet", 100L, "type", "long", "private", false, "users", 2L));
        // The full draw order, used to tell how many draws ago each number came.
        JSONArray order = (JSONArray) peer.await("game_status").get("allBarrels");
        LinearLayout cards = game.findViewById(R.id.cardsContainer);
        waitFor(() -> cards.getChildCount() == 1 && ((GridView) cards.getChildAt(0)).getChildCount() == 27);
        GridView card = (GridView) cards.getChildAt(0);
        // The stand-in draws fast until two of the card's numbers are 7 draws old, then holds.
        waitFor(() -> drawnLongAgo(card, order).size() >= 2);
        // A large scale all but stops the draws, so the chosen cells stay old while they are
        // tapped.
        server.setSpeedScale(1000);
        List<Integer> missed = drawnLongAgo(card, order);
        int first = missed.get(0);
        int second = missed.get(1);
        card.performItemClick(card.getChildAt(first), first, first);
        card.performItemClick(card.getChildAt(second), second, second);
        waitFor(() -> shows(card, first, R.drawable.cell_fail) && shows(card, second, R.drawable.cell_fail));

        // Arms close-missed for the next tap.
        game.findViewById(R.id.buttonCloseOneCell).performClick();
        card.performItemClick(card.getChildAt(first), first, first);
        waitFor(() -> shows(card, first, R.drawable.chip));
        // The arming covers one cell only; the second stays as missed.
        card.performItemClick(card.getChildAt(second), second, second);

        assertTrue(shows(card, second, R.drawable.cell_fail));
        // Closing the cell costs 2 crystals.
        assertEquals(GameServer.START_CRYSTALS - 2, server.user((Long) user.get("id")).get("currency2"));
    }

    /** The card's cells whose numbers the stand-in drew 7 or more numbers before its last. */
    private List<Integer> drawnLongAgo(GridView card, JSONArray order) {
        List<Integer> cells = new ArrayList<>();
        JSONObject last = peer.last("number");
        for (int n = 0; last != null && n < 27; n++) {
            // The order holds Longs from JSON, so the number is widened; an Integer would never be
            // found.
            int at = order.indexOf((long) cellNumber(card, n));
            // At least 7 draws before the last. With the last at index 10, cells drawn at indices
            // 0 to 3 count. Blank cells and numbers not yet drawn (-1) are skipped.
            if (cellNumber(card, n) != 0 && at >= 0 && at < order.indexOf(last.get("val")) - 6) {
                cells.add(n);
            }
        }
        return cells;
    }

    /** The cell's mask shows that drawable, as the server's answer leaves it (fully opaque). */
    private static boolean shows(GridView card, int n, int drawable) {
        View mask = card.getChildAt(n).findViewById(R.id.maskImageView);
        // Alpha 1 means the answer's animation has finished.
        return mask.getAlpha() == 1f && mask.getBackground() != null
                && shadowOf(mask.getBackground()).getCreatedFromResId() == drawable;
    }

    /** Two quick taps on the prizes switch: it shows the setting it holds, off again. */
    @Test
    public void twoQuickTapsOnThePrizesSwitchShowTheSettingItHolds() throws Exception {
        NewGameScreenActivity screen = newGameScreen();
        View prizes = screen.findViewById(R.id.newgameScreenFragment_switchprizes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the switch has settled

        prizes.findViewById(R.id.container).performClick();
        prizes.findViewById(R.id.container).performClick();

        assertFalse(UserSession.readSettings().prizes);
        assertEquals("Off", ((TextView) prizes.findViewById(R.id.stateLabel)).getText().toString());
    }

    /**
     * Highlighting, paid with crystals the player has, is switched on; auto-close, which the
     * crystals left don't pay for, is refused with the screen's notice.
     */
    @Test
    public void usesAPaidFeatureWithEnoughAndWithTooFewCrystals() throws Exception {
        GameActivity game = play(newGameScreen());
        View highlight = game.findViewById(R.id.buttonHighLightNumbers);
        waitFor(() -> CurrentGameBean.getInstance().state == 2);

        highlight.performClick();
        waitFor(() -> !highlight.isEnabled());
        // Highlighting costs one crystal (3 become 2 in the reconnect test), so 9 are left here.
        assertEquals(9L, server.user((Long) user.get("id")).get("currency2"));

        // Only the server's record is cut to 1 crystal.
        server.user((Long) user.get("id")).put("currency2", 1L);
        View autoClose = game.findViewById(R.id.buttonFeature1);
        autoClose.performClick();
        waitFor(() -> game.getString(R.string.feature_autoclose_disabled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(autoClose.isActivated());
    }

    /**
     * Back in the game after a lost connection, crystals a feature spent count for the next:
     * highlighting leaves 2 of 3, too few to auto-close.
     */
    @Test
    public void crystalsSpentAfterAReconnectCountForTheNextFeature() throws Exception {
        user.put("currency2", 3L);
        UserSession.saveProfile(new UserProfile(user));
        GameActivity game = play(newGameScreen());
        waitFor(() -> CurrentGameBean.getInstance().state == 2);
        try {
            server.goAway();
            // Waits until the client notices the loss before the server comes back.
            waitFor(() -> !game.client.isAuthenticated());
        } finally {
            server.comeBack();
        }
        waitFor(() -> game.client.isAuthenticated());
        game.findViewById(R.id.buttonHighLightNumbers).performClick();
        TextView crystals = game.findViewById(R.id.currency2TextView);
        // 2 of 3 shown after the reconnect.
        waitFor(() -> "2".equals(crystals.getText().toString()));

        game.findViewById(R.id.buttonFeature1).performClick();
        // Checked without a wait: the refusal comes from the count the client holds.
        assertEquals(game.getString(R.string.not_enough_gems), ShadowToast.getTextOfLatestToast());
    }

    /** Tapping one's own avatar opens the emotes; the one picked goes to the room. */
    @Test
    public void sendsAnEmote() throws Exception {
        GameActivity game = play(newGameScreen());
        GridView players = game.findViewById(R.id.playersGridView);
        waitFor(() -> players.getAdapter().getCount() == 1);

        // Position 0 is the player's own avatar, the only one in the room.
        players.performItemClick(null, 0, 0);
        assertTrue(game.featuresPopup.isShowing());
        GridView emotes = game.featuresPopup.getContentView().findViewById(R.id.actionsGridView);
        emotes.performItemClick(null, 4, 4);

        waitFor(() -> last("game_action") != null);
        // The emote at position 4 is sent as code 5.
        assertEquals(5L, last("game_action").get("code"));
    }

    /**
     * Back, confirmed, leaves the running game and goes back to the new-game screen, which stays
     * (no game is current) and starts another.
     */
    @Test
    public void leavesAGame() throws Exception {
        GameActivity game = play(newGameScreen());
        waitFor(() -> CurrentGameBean.getInstance().state == 2);
        shadowOf(Looper.getMainLooper()).idle(); // the screens take the start before the player leaves

        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();

        waitFor(() -> last("exit") != null);
        played.pause(); // the game screen gives way to the new-game screen: its late-number warnings stop
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(NewGameScreenActivity.class.getName(), next.getComponent().getClassName());
        NewGameScreenActivity screen = Robolectric.buildActivity(NewGameScreenActivity.class, next).setup().get();
        // No start Intent: with no current game, the screen stays.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        play(screen);
    }

    /** While the room waits, a friend picked in the invite dialog is invited to it. */
    @Test
    public void invitesAFriendWhileWaiting() throws Exception {
        server.setStartWait(60000);
        JSONObject bob = server.signUp("Bob", null);
        peer = new Peer(server, bob);
        JSONArray friends = new JSONArray();
        friends.add(GameServer.map("id", bob.get("id"), "name", "Bob", "state", true));
        ListView list = inviteDialog(friends);
        // populateItems makes the row views so they can be clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        waitFor(() -> peer.last("invited") != null);
        JSONObject invited = (JSONObject) peer.last("invited").get("data");
        // srcId is Ann's id.
        assertEquals(user.get("id"), invited.get("srcId"));
        waitFor(() -> list.getContext().getString(R.string.invite_delivered).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The invite dialog of a room that waits, with these friends stored. */
    private ListView inviteDialog(JSONArray friends) throws Exception {
        // Saved before the game screen opens, so the dialog lists these friends.
        UserSession.saveRelations(friends);
        GameActivity game = play(newGameScreen());
        // State 1 with only Ann in the room: it is still waiting.
        waitFor(() -> CurrentGameBean.getInstance().state == 1 && CurrentGameBean.getInstance().players.size() == 1);
        game.findViewById(R.id.buttonInvite).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    }

    /** A friend further down the invite list, scrolled to and picked, is the one invited. */
    @Test
    public void invitesAFriendScrolledToInTheList() throws Exception {
        server.setStartWait(60000);
        JSONArray friends = new JSONArray();
        // Eleven friends come before Bob, so he starts off screen.
        for (int i = 1; i <= 11; i++) {
            friends.add(GameServer.map("id", server.signUp("Friend" + i, null).get("id"), "name", "Friend" + i, "state", true));
        }
        JSONObject bob = server.signUp("Bob", null);
        friends.add(GameServer.map("id", bob.get("id"), "name", "Bob", "state", true));
        ListView list = inviteDialog(friends);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls half a height at a time until the last row shows; if the list could not scroll,
        // this would never end.
        while (list.getLastVisiblePosition() < friends.size() - 1) {
            list.scrollListBy(list.getHeight() / 2);
        }
        // Matched by name among the visible children, whose indices differ from adapter positions
        // after the scroll.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Bob".equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        waitFor(() -> last("invite") != null);
        // The invite's user field is Bob's id.
        assertEquals(bob.get("id"), last("invite").get("user"));
    }

    /** A bet above the player's coins is refused on the screen and no room is asked for. */
    @Test
    public void notEnoughCoinsForTheBetIsRefused() throws Exception {
        // 50 coins, under the default bet of 100.
        user.put("currency1", 50L);
        UserSession.saveProfile(new UserProfile(user));
        NewGameScreenActivity screen = newGameScreen();

        screen.findViewById(R.id.newgameScreenFragment_playButton).performClick();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.animatedpopup_textView);
        assertEquals(screen.getString(R.string.not_enough_points), message.getText().toString());
        // No room request after setup.
        assertNull(last("room_choose"));
    }

    /** With 150 coins and a saved bet of 500, the bet is clamped with the bar: the game starts at 100. */
    @Test
    public void aSavedBetAboveTheCoinsPlaysTheBetTheyCanAfford() throws Exception {
        user.put("currency1", 150L);
        UserSession.saveProfile(new UserProfile(user));
        UserSettings settings = UserSession.readSettings();
        settings.bet = 2;
        UserSession.saveSettings(settings);
        NewGameScreenActivity screen = newGameScreen();
        assertEquals(screen.getString(R.string.new_game_screen_bet) + " 100",
                ((TextView) screen.findViewById(R.id.new_game_screen_bet)).getText().toString());

        play(screen);

        assertEquals(100L, ((JSONObject) last("room_choose").get("options")).get("bet"));
    }

    private NewGameScreenActivity newGameScreen() throws Exception {
        NewGameScreenActivity screen = Robolectric.buildActivity(NewGameScreenActivity.class).setup().get();
        // Play is only pressed after the client has authenticated.
        waitFor(() -> screen.client.isAuthenticated());
        return screen;
    }

    /** Play, then the game screen the room's join opens. */
    private GameActivity play(NewGameScreenActivity screen) throws Exception {
        // Idling lets the screen's posted setup run before Play is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.newgameScreenFragment_playButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // Kept so @After can pause the game screen.
        played = Robolectric.buildActivity(GameActivity.class, next).setup();
        return played.get();
    }

    private static Integer cellNumber(GridView card, int n) {
        // Adapter items are pairs with the number first; the cast is unchecked.
        return ((android.util.Pair<Integer, Integer>) card.getAdapter().getItem(n)).first;
    }

    private JSONObject last(String cmd) {
        JSONObject found = null;
        // Returns the last matching message after setup, or null if there is none.
        for (JSONObject m : server.received().subList(seen, server.received().size())) {
            if (cmd.equals(m.get("cmd"))) {
                found = m;
            }
        }
        return found;
    }

    /** As a swipe on the players picker does: the value changes and the screen's listener hears it. */
    private static void pick(NewGameScreenActivity screen, int players) throws Exception {
        // setValueInternal is private and reached by name, so a rename in the library breaks this
        // at run time.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(screen.findViewById(R.id.playersCountPicker), players, true);
    }
}
