package com.lorlemex.loto.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.GameServer.map;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.websocket.Protocol;
import com.lorlemex.loto.ui.fragments.game.GamePlayersListFragment;
import com.lorlemex.loto.ui.fragments.game.GameResultsFragment;
import com.lorlemex.loto.ui.fragments.game.GameScreenFragment;
import com.lorlemex.loto.ui.fragments.game.SharedChatFragment;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.util.beans.BaseGameBean;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.GameServer;
import standin.Peer;
import standin.StandIn;
import util.ReflectionJsonMapper;

/** The oldest game flow, fragments on MergedFragmentsScreen over Protocol, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MergedFragmentsScreenTest {
    private GameServer server;
    private JSONObject user;
    private ActivityController<MergedFragmentsScreen> controller;

    @Before
    public void signIn() throws Exception {
        server = StandIn.server();
        user = signedIn(server, "Ann");
        // The game bean is a singleton: no game of an earlier test is left in it.
        CurrentGameBean bean = CurrentGameBean.getInstance();
        // Ends any draw still running before the bean is emptied.
        bean.onGameStop();
        bean.clear();
        bean.setRoomType(BaseGameBean.RoomType.SHARED);
    }

    @After
    public void close() throws Exception {
        // Every test sets controller, through open or by building the screen itself.
        controller.pause().stop().destroy();
        // The oldest client draws the numbers itself: its connection ends, then its draw.
        Protocol protocol = ApplicationWrapper.getInstance().getProtocol();
        protocol.stopListening();
        // The draw is ended only once the connection is closed.
        waitFor(() -> !protocol.ws.isConnected());
        CurrentGameBean.getInstance().onGameStop();
        server.setStartWait(3000);
        server.setSpeedScale(1);
        server.setRoomSpeed(0);
    }

    /** A user of the stand-in stored as the signed-in one, as the old register screen leaves it. */
    static JSONObject signedIn(GameServer server, String name) {
        // No avatar URL.
        JSONObject user = server.signUp(name, null);
        BeanStoreManager.putUserProfile(ReflectionJsonMapper.toObject(UserProfile.class, user));
        return user;
    }

    /** Started directly, with the Protocol it starts authenticated. */
    private MergedFragmentsScreen open() throws Exception {
        controller = Robolectric.buildActivity(MergedFragmentsScreen.class).setup();
        MergedFragmentsScreen screen = controller.get();
        waitFor(ApplicationWrapper.getInstance().getProtocol()::isAuth);
        return screen;
    }

    /** The fragment is the screen's current one and has its view. */
    private static boolean showing(MergedFragmentsScreen screen, Class<?> fragment) {
        // A fragment can be current before its view is made; both must hold.
        return fragment.isInstance(screen.getCurrentFragment()) && screen.getCurrentFragment().getView() != null;
    }

    private static View view(MergedFragmentsScreen screen, int id) {
        return screen.getCurrentFragment().getView().findViewById(id);
    }

    /** Chooses a game for this many players in the new-game fragment. */
    private static void play(MergedFragmentsScreen screen, int playersButton) {
        ((RadioGroup) view(screen, R.id.rgPlayers)).check(playersButton);
        view(screen, R.id.newgameScreenFragment_playButton).performClick();
    }

    /** The text each row of the list shows there. */
    private static List<String> texts(AdapterView<?> list, int textId) {
        return java.util.stream.IntStream.range(0, list.getAdapter().getCount())
                .mapToObj(i -> ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString())
                .collect(Collectors.toList());
    }

    private static android.app.Dialog gameOver() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(com.lorlemex.loto.ui.dialog.GameOverDialog.class::isInstance).findFirst().orElse(null);
    }

    /** The screens started since the last look, by class name. */
    private static List<String> started(Activity screen) {
        List<String> names = new ArrayList<>();
        // Each call takes one intent off the queue, so this empties it.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /** The card's cell shows the missed mark. */
    private static boolean showsMissed(GridView card, int position) {
        // A cell not laid out has no child view and shows no mark.
        View cell = card.getChildAt(position);
        View mask = cell == null ? null : cell.findViewById(R.id.maskImageView);
        return mask != null && mask.getBackground() != null
                && shadowOf(mask.getBackground()).getCreatedFromResId() == R.drawable.cell_fail;
    }

    private JSONObject lastReceived(String cmd) {
        List<JSONObject> all = server.received().stream().filter(m -> cmd.equals(m.get("cmd"))).collect(Collectors.toList());
        // The last such command, or null if none was sent.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** 150 coins and a saved bet of 500, as a balance that dropped leaves them. */
    private void coinsBelowTheSavedBet() {
        user.put("currency1", 150L);
        BeanStoreManager.putUserProfile(ReflectionJsonMapper.toObject(UserProfile.class, user));
        UserSettings settings = BeanStoreManager.getUserSettings();
        // Bet setting 2 is the saved bet of 500, above the 150 coins.
        settings.bet = 2;
        BeanStoreManager.putUserSettings(settings);
    }

    /** The bar stops at the bet the coins cover, and the game is chosen at that bet. */
    @Test
    public void aSavedBetAboveTheCoinsChoosesTheBetTheyCover() throws Exception {
        coinsBelowTheSavedBet();
        MergedFragmentsScreen screen = open();
        // A bar whose max is 0 has one step: only the lowest bet.
        assertEquals(0, ((SeekBar) view(screen, R.id.new_game_screen_seekBar)).getMax());
        // Earlier room_choose commands, from other tests, are skipped.
        int seen = server.received().size();

        play(screen, R.id.players2);

        waitFor(() -> server.received().stream().skip(seen).anyMatch(m -> "room_choose".equals(m.get("cmd"))));
        // The game is asked for at 100, not the saved 500.
        assertEquals(100L, ((JSONObject) lastReceived("room_choose").get("options")).get("bet"));
    }

    @Test
    public void aChosenGameShowsWhoJoinedInThePlayersList() throws Exception {
        // A minute's wait keeps the room open, so the players list stays on screen.
        server.setStartWait(60000);
        MergedFragmentsScreen screen = open();
        play(screen, R.id.players3);
        waitFor(() -> showing(screen, GamePlayersListFragment.class));
        JSONObject options = (JSONObject) lastReceived("room_choose").get("options");
        assertEquals(3L, options.get("users"));

        // The same options put Bob in Ann's room.
        Peer.signUp(server, "Bob").send("cmd", "room_choose", "options", options);
        GridView players = (GridView) view(screen, R.id.playerslistscreen_listview);
        waitFor(() -> players.getAdapter().getCount() == 2);
        // Ann, who joined first, is listed before Bob.
        assertEquals(List.of("Ann", "Bob"), texts(players, R.id.textView2));
    }

    @Test
    public void theGameShowsTheDrawnNumbersAndAMissedMark() throws Exception {
        MergedFragmentsScreen screen = open();
        play(screen, R.id.players2);
        waitFor(() -> showing(screen, GamePlayersListFragment.class));
        Peer bob = Peer.signUp(server, "Bob");
        bob.send("cmd", "room_choose", "options", lastReceived("room_choose").get("options"));
        // Two players: the game starts, and the screen draws the numbers in the server's order.
        long first = (Long) bob.await("number").get("val");
        waitFor(() -> showing(screen, GameScreenFragment.class)
                && ((ViewGroup) view(screen, R.id.cardsContainer)).getChildCount() == 1);
        // The game's status names this screen, which is in front: no second copy of it opens.
        assertFalse(started(screen).contains(MergedFragmentsScreen.class.getName()));
        GridView barrels = (GridView) view(screen, R.id.barrelsGridView);
        waitFor(() -> barrels.getAdapter().getCount() > 0);
        // The newest drawn number is the last barrel shown.
        assertEquals((int) first, barrels.getAdapter().getItem(barrels.getAdapter().getCount() - 1));

        // A number of the card that was not drawn: the server answers it missed.
        GridView card = (GridView) ((ViewGroup) view(screen, R.id.cardsContainer)).getChildAt(0);
        List<Integer> cells = CurrentGameBean.getInstance().ownCards.get(0).cells;
        // 0 is an empty cell; the first filled cell whose number is not among the barrels shown is
        // taken.
        int position = java.util.stream.IntStream.range(0, cells.size())
                .filter(i -> cells.get(i) != 0 && !CurrentGameBean.getInstance().getVisibleBarrels().contains(cells.get(i)))
                .findFirst().getAsInt();
        card.performItemClick(card.getAdapter().getView(position, null, card), position, 0);
        // Mask state 2 is the missed mark.
        waitFor(() -> CurrentGameBean.getInstance().ownCards.get(0).mask.get(position) == 2);
        JSONObject mark = lastReceived("mark");
        assertEquals((long) cells.get(position), mark.get("val"));
        // Nine cells a row: position 13 is row 1, cell 4.
        assertEquals(map("card", 0L, "row", (long) position / 9, "cell", (long) position % 9), mark.get("pos"));
    }

    @Test
    public void aDrawnNumberNotTappedShowsMissedOnTheCard() throws Exception {
        // Alone in the room, at a pace that draws numbers past the six shown within seconds.
        server.setStartWait(100);
        // Numbers drawn fast enough that some scroll out of the six shown before the card is
        // checked.
        server.setRoomSpeed(300);
        MergedFragmentsScreen screen = open();
        play(screen, R.id.players2);
        waitFor(() -> showing(screen, GameScreenFragment.class)
                && ((ViewGroup) view(screen, R.id.cardsContainer)).getChildCount() == 1);
        GridView card = (GridView) ((ViewGroup) view(screen, R.id.cardsContainer)).getChildAt(0);
        // A card has 27 cells, three rows of nine.
        waitFor(() -> java.util.stream.IntStream.range(0, 27).anyMatch(i -> showsMissed(card, i)));
        int position = java.util.stream.IntStream.range(0, 27).filter(i -> showsMissed(card, i)).findFirst().getAsInt();
        int number = CurrentGameBean.getInstance().ownCards.get(0).cells.get(position);
        // The missed number was drawn but is no longer among those shown.
        assertFalse(CurrentGameBean.getInstance().getVisibleBarrels().contains(number));
    }

    @Test
    public void notEnoughCoinsClosesTheSearchPopup() throws Exception {
        user.put("currency1", 0L);
        MergedFragmentsScreen screen = open();
        play(screen, R.id.players2);
        // Right after the tap, the latest dialog is the search popup.
        android.app.Dialog searching = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.search_game),
                ((TextView) searching.findViewById(R.id.animatedpopup_textView)).getText().toString());
        waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.not_enough_points)));
        assertFalse(searching.isShowing());
    }

    @Test
    public void aUserTheServerDoesNotKnowGoesToTheRegisterScreen() throws Exception {
        UserProfile profile = BeanStoreManager.getUserProfile();
        profile.setToken("unknown");
        BeanStoreManager.putUserProfile(profile);
        controller = Robolectric.buildActivity(MergedFragmentsScreen.class).setup();
        List<String> started = new ArrayList<>();
        waitFor(() -> {
            // started() takes intents off the queue, so each poll keeps what it saw.
            started.addAll(started(controller.get()));
            return started.contains(RegisterScreen.class.getName());
        });
    }

    @Test
    public void theResultsFragmentShowsTheStandings() throws Exception {
        server.setStartWait(100);
        MergedFragmentsScreen screen = open();
        play(screen, R.id.players2);
        // Alone in the room: every number is drawn, nobody wins and the bet comes back. The rest
        // is drawn fast once the game fragment, which takes the game's end, is there.
        waitFor(() -> showing(screen, GameScreenFragment.class));
        // Sped up only once the game fragment is there to take the game's end.
        server.setSpeedScale(0.01);
        // Looked up among the shown dialogs: a hint can open after it.
        waitFor(() -> gameOver() != null);
        gameOver().findViewById(R.id.buttonNext).performClick();
        waitFor(() -> showing(screen, GameResultsFragment.class));
        GridView results = (GridView) view(screen, R.id.gridView1);
        // One row, since Ann was alone.
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals(List.of("Ann"), texts(results, R.id.textView1));
    }

    /** The chat, open once Bob's message shows (after any that earlier tests left there). */
    private MergedFragmentsScreen chatWithBob() throws Exception {
        // The chat language must match the lang Bob's messages are sent with.
        BeanStoreManager.setLanguage("en");
        Peer bob = Peer.signUp(server, "Bob");
        // Bob loads the chat before writing to it.
        bob.send("cmd", "chat_load", "lang", "en");
        bob.send("cmd", "chat_msg", "content", "hello", "lang", "en");
        MergedFragmentsScreen screen = open();
        view(screen, R.id.buttonChat).performClick();
        waitFor(() -> showing(screen, SharedChatFragment.class));
        ListView messages = (ListView) view(screen, R.id.messagesListView);
        waitFor(() -> messages.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void theChatLoadsAndSendsMessages() throws Exception {
        user.put("games_all", 3L);
        BeanStoreManager.putUserProfile(ReflectionJsonMapper.toObject(UserProfile.class, user));
        MergedFragmentsScreen screen = chatWithBob();
        ListView messages = (ListView) view(screen, R.id.messagesListView);
        // Only Bob's message before Ann writes.
        waitFor(() -> messages.getAdapter().getCount() == 1);

        ((EditText) view(screen, R.id.messageContentEditText)).setText("hi Bob");
        view(screen, R.id.buttonSend).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 2);
        // Exactly these fields are sent for a chat message.
        assertEquals(map("cmd", "chat_msg", "content", "hi Bob", "lang", "en"), lastReceived("chat_msg"));
        assertEquals(List.of("Bob: hello", "Ann: hi Bob"), texts(messages, R.id.text));
    }

    /** An invite from the chat opens the new game with the bet the coins cover, the bar stopping there. */
    @Test
    public void aChatInviteOffersTheBetTheCoinsCover() throws Exception {
        coinsBelowTheSavedBet();
        MergedFragmentsScreen screen = chatWithBob();
        ListView messages = (ListView) view(screen, R.id.messagesListView);

        // The last row is Bob's message; no row view is needed.
        messages.performItemClick(null, messages.getAdapter().getCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonInvite).performClick();

        View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
        // As with the new-game screen, the bar has one step, and the bet shown is 100.
        assertEquals(0, ((SeekBar) popup.findViewById(R.id.betSeekBar)).getMax());
        assertEquals(screen.getString(R.string.new_game_screen_bet) + " 100",
                ((TextView) popup.findViewById(R.id.new_game_screen_bet)).getText().toString());
    }
}
