package com.lorlemex.loto.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.GameServer.map;
import static standin.StandIn.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.http.UserRelations;
import com.lorlemex.loto.ui.AboutScreen;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.game.GamePlayersListActivity;
import com.lorlemex.loto.ui.screen.game.GameResultsActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.ui.screen.setup.AvatarSettingScreen;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.gcm.MyInstanceIDListenerService;
import com.lorlemex.loto.util.gcm.RegistrationIntentService;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpBaseCommand;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.user.UserSession;
import net.garrobex.GameClient;
import settings.DeviceSettings;
import standin.Gallery;
import standin.GameServer;
import standin.Peer;
import standin.StandIn;
import util.ReflectionJsonMapper;

/** The older screens on LotoGameConnector, each opened with the Intent its caller builds, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private JSONObject user;
    /**
     * Taken from getDefault in each setup; tests set its context and connect it themselves before
     * any screen uses it.
     */
    private LotoGameConnector connector;

    @Before
    public void aNewUser() throws Exception {
        connector = LotoGameConnector.getDefault();
        // The bean is reached through getInstance and kept across tests, so a previous test's room
        // or results would otherwise satisfy waits such as state == 1 or two game results at once.
        CurrentGameBean.getInstance().clear();
        CurrentGameBean.getInstance().clearResults();
        server = StandIn.server();
        // A long start wait keeps a created room from starting a game on its own while a test is
        // still checking the lobby.
        server.setStartWait(60000);
        // No avatar URL is given, unlike FromStart.signIn.
        user = server.signUp("Ann", null);
        // English makes the About page end in /about/en.html and keeps the literal English toast
        // text comparable.
        DeviceSettings.setLanguage("en");
    }

    @After
    public void defaultPace() {
        server.setStartWait(3000);
        server.setSpeedScale(1);
    }

    /** The lobby lists who joins the room, and its invite dialog sends the picked friend an invite. */
    @Test
    public void theLobbyListsWhoJoinedAndInvitesAFriend() throws Exception {
        // Bob befriends Ann before she signs in, so he is the only entry, at position 0, when the
        // friend list is loaded.
        Peer bob = Peer.signUp(server, "Bob");
        bob.post("/api/friends/add", "id", "" + user.get("id"));
        signedIn();
        // Three seats, so Ann alone leaves the room open and Bob's later join still leaves it
        // short of full.
        long room = roomCreated(3);
        // The invite dialog reads the friend list the older screens keep, so it has to be loaded
        // before the lobby opens.
        friendsListed();
        GamePlayersListActivity lobby = Robolectric.buildActivity(GamePlayersListActivity.class,
                new Intent(app, GamePlayersListActivity.class)).setup().get();
        LinearLayout players = lobby.findViewById(R.id.playerslistscreen_listview);
        // Only Ann has joined so far.
        assertEquals(1, players.getChildCount());

        lobby.findViewById(R.id.buttonInvite).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView friends = picker.findViewById(R.id.listView);
        // Row 0 is Bob, the only friend, and clicking it marks him as picked before OK is pressed.
        friends.getAdapter().getView(0, null, friends).performClick();
        picker.findViewById(R.id.buttonOk).performClick();
        // Blocks until Bob's connection receives the invite; its data carries the room id the
        // invite is for.
        JSONObject invite = (JSONObject) bob.await("invited").get("data");
        assertEquals(room, invite.get("id"));
        // The delivery toast appears only after the server confirms, so it is awaited rather than
        // read at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.invite_delivered), ShadowToast.getTextOfLatestToast());

        // Bob joins on his own connection; the lobby learns of it from the server, so the new row
        // is awaited.
        bob.send("cmd", "room_join", "id", room);
        waitFor(() -> players.getChildCount() == 2);
        assertEquals("Bob", ((TextView) players.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
    }

    /**
     * When the game ends (the other player filled a row) the results screen shows every player's
     * standing, shares the user's own loss, and "play" goes to a new game.
     */
    @Test
    public void theResultsScreenShowsTheStandingsAndPlaysAgain() throws Exception {
        // Draws run at 0.03 of normal pace so a row fills quickly; fillsARow sets the pace back to
        // 1 once it has one.
        server.setSpeedScale(0.03);
        signedIn();
        // Two seats, so Bob's join fills the room.
        long room = roomCreated(2);
        Peer bob = Peer.signUp(server, "Bob");
        bob.send("cmd", "room_join", "id", room);
        // Bob completes a row and wins, which makes Ann the loser.
        fillsARow(bob);
        // The results screen reads the shared bean, so it is opened only once both players'
        // results are stored there.
        waitFor(() -> CurrentGameBean.getInstance().gameResults.size() == 2);

        GameResultsActivity results = Robolectric.buildActivity(GameResultsActivity.class,
                new Intent(app, GameResultsActivity.class)).setup().get();
        GridView standings = results.findViewById(R.id.gridView1);
        assertEquals(2, standings.getAdapter().getCount());
        // Compared as sets because the grid's order of players is not what is under test.
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), new HashSet<>(Arrays.asList(
                ((GameResultsBean) standings.getAdapter().getItem(0)).name,
                ((GameResultsBean) standings.getAdapter().getItem(1)).name)));

        results.findViewById(R.id.WhatsAppShareBtn).performClick();
        String shared = shadowOf(results).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must state the user's own loss; the text is passed as the assertion
        // message so a failure shows it.
        assertTrue(shared, shared.contains("-100 coins"));

        results.findViewById(R.id.results_screen_btn_play).performClick();
        assertEquals(NewGameScreenActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    /** About, opened before anything connected, shows the server's page in the user's language. */
    @Test
    public void aboutShowsItsPage() {
        AboutScreen about = Robolectric.buildActivity(AboutScreen.class, new Intent(app, AboutScreen.class)).setup().get();
        // The WebView is the first child of the content view.
        WebView page = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.httpUrl() + "/about/en.html", shadowOf(page).getLastLoadedUrl());
    }

    /** A picture picked from the gallery and cropped is uploaded as the avatar, then the start screen opens. */
    @Test
    public void theAvatarScreenPicksCropsAndUploadsAnAvatar() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // Three bytes are enough: the content is only passed through, not decoded.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Gallery reads this static path, so it must be set before the provider is registered
        // under the "media" authority.
        Gallery.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        AvatarSettingScreen screen = avatarScreenJustAfterSignUp();

        screen.findViewById(R.id.avatarSettingScreen_openGallery_Button).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI uses the "media" authority, so the screen's reads of it go to the
        // Gallery provider and its file.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted, which is what starts the crop request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop answer carries the cropped picture as a 300 by 300 bitmap under the "data"
        // extra.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

        // The upload happens off the main thread; its success toast is the sign it has finished.
        waitFor(() -> app.getString(R.string.avatar_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((String) server.user((Long) user.get("id")).get("avatar")).startsWith(server.httpUrl() + "/uploads/"));
        // Moves the main looper's clock two seconds on so the screen's delayed move to the start
        // screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Skipping the avatar authorises with the new account and opens the start screen. */
    @Test
    public void theAvatarScreenSkips() throws Exception {
        AvatarSettingScreen screen = avatarScreenJustAfterSignUp();
        screen.findViewById(R.id.skip_btn).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Skipping also authorises the connection that setup left unauthorised.
        waitFor(() -> connector.isAuth());
    }

    /** Without an app to pick pictures with, the avatar screen says so. */
    @Test
    public void withoutAGalleryAppTheAvatarScreenSaysSo() throws Exception {
        AvatarSettingScreen screen = avatarScreenJustAfterSignUp();
        // With activity checking on, Robolectric fails to start an Intent no registered activity
        // handles, so the pick request fails as on a device without a gallery app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.avatarSettingScreen_openGallery_Button).performClick();
        assertEquals("Whoops - your device doesn't support image_pick action!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A server that can't be reached (one the client was sent to) is dropped from the list alone,
     * and the client goes on to another.
     */
    @Test
    public void aServerThatCannotBeReachedIsDroppedAlone() throws Exception {
        // Nothing listens on port 1 of the local host, so connecting there fails.
        String dead = "ws://127.0.0.1:1/";
        String live = server.wsUrl();
        // The live address without its trailing slash: a second entry for the same server, which
        // must survive when only the dead entry is dropped.
        String sameLive = live.substring(0, live.length() - 1);
        connector.context = app;
        connector.setNewServersLists(new ArrayList<>(Arrays.asList(dead, live, sameLive)),
                new ArrayList<>(Arrays.asList(server.httpUrl())));
        storedProfile();
        // Forces an attempt on the dead server; right after the call it is the current one.
        connector.manualReconnect(dead);
        assertEquals(dead, connector.getCurrentWsUri());
        waitFor(() -> connector.isAuth());
        // After the failure the client moved on and authorised, and the static list now holds both
        // spellings of the live server and nothing else.
        assertEquals(new HashSet<>(Arrays.asList(live, sameLive)), new HashSet<>(LotoGameConnector.WsUrls));
    }

    /**
     * auth_ok's shouldReconnectOnGameInvites=false keeps an invite to another server on this
     * connection; the other key alone changes nothing.
     */
    @Test
    public void theServerCanKeepInvitesOnThisConnection() throws Exception {
        signedIn();
        // The first message carries only noReconnectOnGameInvites; the second adds
        // shouldReconnectOnGameInvites=false to the same object.
        JSONObject authOk = map("cmd", "auth_ok", "profile", user, "noReconnectOnGameInvites", true);
        connector.onauth_ok(authOk);
        authOk.put("shouldReconnectOnGameInvites", false);
        connector.onauth_ok(authOk);
        connector.connectToGame("ws://elsewhere.invalid/", 42);
        waitFor(() -> server.received().stream().anyMatch(m -> "room_join".equals(m.get("cmd")) && Long.valueOf(42).equals(m.get("id"))));
        assertTrue(connector.isConnected());
    }

    /** A refreshed GCM instance id is registered, and the connector sends the device's token to the server. */
    @Test
    public void aRefreshedPushTokenReachesTheServer() throws Exception {
        signedIn();
        // Refreshing the token starts RegistrationIntentService; Robolectric only records that
        // start, so the recorded Intent is run by hand.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        Robolectric.buildIntentService(RegistrationIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> BeanStoreManager.getGCMToken() != null && server.received().stream().anyMatch(
                m -> "ptoken".equals(m.get("cmd")) && BeanStoreManager.getGCMToken().equals(m.get("token"))));
    }

    private void storedProfile() {
        BeanStoreManager.putUserProfile(ReflectionJsonMapper.toObject(UserProfile.class, user));
    }

    private void signedIn() throws Exception {
        storedProfile();
        // The connector needs a context before connect.
        connector.context = app;
        connector.connect();
        waitFor(() -> connector.isAuth());
    }

    /** Creates a private room for that many players, as the older new-game popup does; its id. */
    private long roomCreated(int players) throws Exception {
        // Only the player count varies between callers; the other arguments are the popup's fixed
        // choices.
        connector.sendGameCreate(2300, true, 100, true, true, players, null);
        // Once the shared bean's state reaches 1 it holds the new room's id.
        waitFor(() -> CurrentGameBean.getInstance().state == 1);
        return CurrentGameBean.getInstance().getCurrentGameId();
    }

    /**
     * The peer closes the first row of its card whose numbers are all drawn (as missed ones, for its
     * crystals), which wins a short game; the numbers after come slowly.
     */
    private void fillsARow(Peer peer) throws Exception {
        // The rows of Bob's first card, from the game_status sent when the game starts.
        JSONArray rows = (JSONArray) ((JSONArray) peer.await("game_status").get("cards")).get(0);
        Set<Object> drawn = new HashSet<>();
        // Each pass blocks for the next drawn number, then checks every row again, until one row
        // is complete.
        while (true) {
            drawn.add(peer.await("number").get("val"));
            // A card has three rows of nine cells.
            for (int row = 0; row < 3; row++) {
                JSONArray cells = (JSONArray) rows.get(row);
                Set<Object> numbers = new HashSet<Object>(cells);
                // 0 marks an empty cell and the parsed values are Longs, so 0L is removed; a row
                // such as 5, 0, 12 then needs only 5 and 12 drawn.
                numbers.remove(0L);
                if (drawn.containsAll(numbers)) {
                    // Normal pace from here on, so the remaining numbers come slowly while the
                    // marks are sent.
                    server.setSpeedScale(1);
                    for (int cell = 0; cell < 9; cell++) {
                        if (!cells.get(cell).equals(0L)) {
                            // Every filled cell of the row is marked as missed.
                            peer.send("cmd", "mark", "pos", map("card", 0L, "row", (long) row, "cell", (long) cell),
                                    "val", cells.get(cell), "miss", true);
                        }
                    }
                    return;
                }
            }
        }
    }

    /** The friend list the older screens keep, loaded as they load it. */
    private void friendsListed() throws Exception {
        // An array so the anonymous callback can set the flag the wait reads.
        boolean[] done = {false};
        UserRelations.list(true, new HttpBaseCommand.AsyncResponse<ArrayList>() {
            @Override
            public void processFinish(ArrayList relations) {
                done[0] = true;
            }

            @Override
            public void processError(int code) {
            }
        });
        // An error leaves the flag unset, so only a loaded list ends this wait.
        waitFor(() -> done[0]);
    }

    /**
     * The account has just been made on an open connection that is not authorised yet, and the
     * start screen's GameClient knows the HTTP server the upload goes to.
     */
    private AvatarSettingScreen avatarScreenJustAfterSignUp() throws Exception {
        // The start screen's GameClient reconnects so it knows the HTTP server the avatar upload
        // goes to.
        GameClient.getInstance().reconnect();
        connector.context = app;
        connector.connect();
        // Waits for CONNECTED, not for authorisation.
        waitFor(() -> connector.state == ProtocolState.CONNECTED);
        // Storing the profile only after the connection is up leaves that connection unauthorised,
        // as just after a sign-up.
        storedProfile();
        UserSession.saveProfile(new com.lorlemex.loto.util.beans.internal.UserProfile(user));
        return Robolectric.buildActivity(AvatarSettingScreen.class, new Intent(app, AvatarSettingScreen.class)).setup().get();
    }
}
