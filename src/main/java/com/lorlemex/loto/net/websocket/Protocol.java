/*
 * Connects the app to a websocket game server. Outgoing commands are built as json-simple
 * JSONObjects with a "cmd" key and sent through the WebsocketEventRouter. Incoming messages are
 * read by the public on... methods that take a JSONObject. Connection callbacks update and post a
 * ProtocolState, and onOpen authenticates when a token is stored; onauth_ok then marks the session
 * authenticated and asks for server lists. Game handlers write into the CurrentGameBean taken at
 * construction and then post EventBus events that switch screens and fragments. Request/response
 * calls pass an AsyncResponse whose reply or error code is turned into a UI callback.
 */
package com.lorlemex.loto.net.websocket;

import android.util.Log;

import com.lorlemex.events.ui.ProtocolState;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.CardsList;
import com.lorlemex.loto.events.CellStateUpdate;
import com.lorlemex.loto.events.ChooseGameCmd;
import com.lorlemex.loto.events.PrepareInterstitial;
import com.lorlemex.loto.events.ProfileChange;
import com.lorlemex.loto.events.RowFull;
import com.lorlemex.loto.events.RowPart;
import com.lorlemex.loto.events.SendAuthMaster;
import com.lorlemex.loto.events.UseFeature;
import com.lorlemex.loto.events.UserDisconnect;
import com.lorlemex.loto.events.UserDisconnected;
import com.lorlemex.loto.events.UserJoined;
import com.lorlemex.loto.events.UsingFeature;
import com.lorlemex.loto.events.billing.AdSeenRequest;
import com.lorlemex.loto.events.billing.AdSeenResponse;
import com.lorlemex.loto.events.game.FriendInvite;
import com.lorlemex.loto.events.game.GameAction;
import com.lorlemex.loto.events.game.GameOver;
import com.lorlemex.loto.events.game.GameStart;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.events.game.PlayersInGame;
import com.lorlemex.loto.events.to_protocol.game.GameExit;
import com.lorlemex.loto.events.ui.DialogClose;
import com.lorlemex.loto.events.ui.FragmentSwitch;
import com.lorlemex.loto.events.ui.ScreenSwitch;
import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.net.websocket.commands.WebsocketCommand;
import com.lorlemex.loto.ui.fragments.game.GamePlayersListFragment;
import com.lorlemex.loto.ui.fragments.game.GameScreenFragment;
import com.lorlemex.loto.ui.fragments.game.NewgameScreenFragment;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.ui.screen.RegisterScreen;
import com.lorlemex.loto.util.ads.AdManager;
import com.lorlemex.loto.util.beans.ChatMessage;
import com.lorlemex.loto.util.beans.Conversation;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.GameOptions;
import com.lorlemex.loto.util.beans.JsonBeanFactory;
import com.lorlemex.loto.util.beans.game.Card;
import com.lorlemex.loto.util.beans.game.TapNumber;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.Asset;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.storage.ConversationsManager;
import com.lorlemex.net.ChatComplainsProtocol;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.ui.UIObjectErrCallback;
import com.lorlemex.ui.UIToastCallback;
import com.lorlemex.util.Analytics;
import util.CollectionUtils;
import util.ReflectionJsonMapper;
import com.lorlemex.util.Version;
import com.lorlemex.util.beans.BaseGameBean;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import de.greenrobot.event.EventBus;

import java.nio.channels.UnresolvedAddressException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One instance owns the router it creates and keeps per-session state (isAuth, userId,
 * gameStartTimestamp, uidToInvite) that the handlers below read and reset. The onEvent methods
 * follow greenrobot EventBus 2 naming, so they receive events of their parameter type while this
 * object is registered.
 */
public class Protocol implements ChatComplainsProtocol {

    public static final String ERR_CANNOT_APPLY_TO_SELF = "err_self";
    public static final String ERR_NOT_ENOUGH_CURRENCY = "EBNEC";
    /**
     * Passed to UIObjectErrCallback.onError when a request ends in processError in sendDaylyGift,
     * sendGift, loadAssets and sendChatComplaint; askChatMessages and sendComplaint build their
     * own codes instead.
     */
    public static final String ERR_NET = "net";

    /**
     * Last state given to onNetworkStateChanged, the only place it is assigned. It starts as
     * NO_INET until a connection callback reports otherwise.
     */
    public ProtocolState state = ProtocolState.NO_INET;
    /**
     * Built in the constructor with this object as its argument; every outgoing command in this
     * class goes through it.
     */
    public WebsocketEventRouter ws;
    private String TAG = getClass().getSimpleName();
    /**
     * Set true by onauth_ok and onprofile, and set false by onClose, onauth_error, manualReconnect
     * and connectToGame. SendAuthMaster only triggers auth while it is false.
     */
    private boolean isAuth = false;
    /**
     * Own user id, taken from the auth_ok profile. requestConversations uses it to skip itself
     * among conversation members, and loadAssets sends it; it is 0 before the first auth_ok.
     */
    private long userId;
    /**
     * Guards one-time work in onauth_ok: the push token and the conversation list are sent only on
     * the first successful auth of this instance, and later reconnects skip them.
     */
    private boolean wasSomedayAuth = false;
    /**
     * Local wall-clock time of the game start, set by ontsync as now minus the server's elapsed
     * dt. Example: dt 5000 arriving at local time 100000 stores 95000, so a tap at 101000 sends tm
     * 6000.
     */
    private long gameStartTimestamp = 0;
    /**
     * Taken once from CurrentGameBean.getInstance(). Handlers write game state here, such as
     * ownCards and allBarrels, and fragments read it.
     */
    private CurrentGameBean gameBean = CurrentGameBean.getInstance();
    /**
     * User to invite once the chosen room is joined. ChooseGameCmd sets it only when positive;
     * onroom_join_ok sends it as a FriendInvite for a game room and resets it. 0 means nobody is
     * pending.
     */
    private long uidToInvite = 0;
    /**
     * Receives string resource ids for toasts in onroom_choose_error, onjoin_error and the ENUSR
     * branch of onerror; other handlers post string ids on EventBus instead.
     */
    private UIToastCallback toastHandlerCallback;

    /**
     * The router gets a reference to this object; nothing connects until startListening is called.
     */
    public Protocol(UIToastCallback toastHandlerCallback) {
        ws = new WebsocketEventRouter(this);
        this.toastHandlerCallback = toastHandlerCallback;
    }

    /**
     * Turns the router's reconnect flag on and then starts it; stopListening does the reverse,
     * clearing the flag before it closes.
     */
    public void startListening() {
        ws.setNeedReconnect(true);
        ws.startListening();
    }

    public void stopListening() {
        ws.setNeedReconnect(false);
        ws.close();
    }

    public boolean isAuth() {
        return isAuth;
    }

    // WEBSOCKET ACTIONS

    public void onNoInet() {
        // NO_INET is posted first, then listening stops with reconnect turned off.
        onNetworkStateChanged(ProtocolState.NO_INET);
        stopListening();
    }


    /**
     * Marks the connection CONNECTED and authenticates right away with a stored token. Without
     * one, the session stays unauthenticated until a SendAuthMaster event brings a token.
     */
    public void onOpen() {
        onNetworkStateChanged(ProtocolState.CONNECTED);
        String token = BeanStoreManager.getAuthToken();
        if (token != null) {
            auth(token);
        } else {
            Log.i(TAG, "no auth token");
        }


    }


    public void onClose() {
        // Posting DISCONNECTED and clearing isAuth means the next onOpen or SendAuthMaster
        // authenticates again.
        onNetworkStateChanged(ProtocolState.DISCONNECTED);
        // The router picks the server of the next try.
        isAuth = false;
    }

    public void onServerSwitched(){
        // Only the game data is cleared here; isAuth and the network state are left to the open
        // and close callbacks.
        gameBean.clear();
    }

    public void onEvent(SendAuthMaster event) {
        Log.i(TAG, "SendAuthMaster");
        // Acts only when connected and not yet authenticated; in any other case the event is
        // dropped, and onOpen uses the stored token on the next connection.
        if (ws.isConnected() && !isAuth()) {
            auth(event.getToken());
        }
    }

    /**
     * Builds the auth command from several parts: strategy token, the client version code as v, a
     * data object with token, device id and language, and the local time as dt. A null token sends
     * nothing.
     */
    private void auth(String token) {
        if (token != null) {
            JSONObject js = new JSONObject();
            js.put("cmd", "auth");
            js.put("strategy", "token");
            js.put("v", Version.code());
            {
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("deviceID", Version.get());
                data.put("lang", BeanStoreManager.getLanguage());

                js.put("data", data);
            }
            Calendar c = Calendar.getInstance();
            // SimpleDateFormat uses the device's default time zone; the Z pattern writes the
            // offset in numeric form such as +0300, and SSS adds milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String strDate = sdf.format(c.getTime());
            js.put("dt", strDate);

            Log.w(TAG, "auth " + strDate);
            ws.send(js);
        }
    }

    /**
     * Sends only the name from the change, with no response callback attached.
     */
    public void onEvent(ProfileChange event) {
        JSONObject js = new JSONObject();
        js.put("cmd", "profile_upd");
        js.put("name", event.getName());
        ws.send(js);
    }

    /**
     * Clears the local game and shows the new-game fragment before sending exit, without waiting
     * for the reply. onexit repeats the same reset on an ok status and posts an error otherwise.
     */
    public void onEvent(GameExit event) {
        JSONObject js = new JSONObject();
        gameBean.setCurrentGameId(0L);
        gameBean.clear();
        EventBus.getDefault().post(new FragmentSwitch(NewgameScreenFragment.class));
        js.put("cmd", "exit");
        ws.send(js);
    }

    /**
     * Also called directly by onroom_join_ok to send a pending invite.
     */
    public void onEvent(FriendInvite event) {
        JSONObject js = new JSONObject();
        js.put("cmd", "invite");
        js.put("user", event.user);
        ws.send(js);
    }


    /**
     * Sends a mark with the tapped value, its card/row/cell position and tm, the milliseconds
     * since the game start derived in ontsync. miss is added only when true. The tap is then kept
     * in tapsAwaitingConfirmation; onmark_cell calls removeCellConfirmed with the same card, row
     * and cell.
     */
    public void onEvent(TapNumber event) {
        JSONObject js = new JSONObject();
        js.put("cmd", "mark");
        JSONObject pos = new JSONObject();
        pos.put("card", event.card);
        pos.put("row", event.row);
        pos.put("cell", event.cell);
        js.put("val", event.value);
        // Before any tsync, gameStartTimestamp is 0, so tm is the raw epoch milliseconds.
        js.put("tm", System.currentTimeMillis() - gameStartTimestamp);
        js.put("pos", pos);
        if (event.miss)
            js.put("miss", true);

        ws.send(js);
        gameBean.tapsAwaitingConfirmation.add(event);
    }

    public void onEvent(UseFeature event) {
        JSONObject js = new JSONObject();
        js.put("cmd", "use_feature");
        js.put("type", event.type);
        ws.send(js);
    }


    /**
     * Sends the query as data and gives the callback the profiles built from the reply's data
     * array. On processError the callback is never called, so callers must not wait on it.
     */
    public void performUsersSearch(String query, final UIObjectCallback<ArrayList<BaseUserProfile>> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "search_user");
        js.put("data", query);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                JSONArray array = (JSONArray) output.get("data");
                callback.handleMessage(JsonBeanFactory.userProfilePublicsFromJSONArray(array));
            }

            @Override
            public void processError(int responseCode) {

            }
        });
    }

    /**
     * Sends get_status with no response callback.
     */
    public void sendGetCards() {
        JSONObject js = new JSONObject();
        js.put("cmd", "get_status");
        ws.send(js);
    }

    public void sendFriendRequestConfirm(long id) {
        JSONObject js = new JSONObject();
        js.put("data", id);
        js.put("cmd", "friend_confirm");
        ws.send(js);
    }

    public void onEvent(ChooseGameCmd cmd) {
        // A value of 0 or less leaves an earlier pending invite in place.
        if (cmd.uidToInvite > 0) {
            uidToInvite = cmd.uidToInvite;
        }

        JSONObject js = new JSONObject();
        js.put("cmd", "room_choose");
        JSONObject options = new JSONObject();
        options.put("speed", cmd.speed);
        // winner_take_all is the inverse of prizes: prizes true sends false, prizes false sends
        // true.
        options.put("winner_take_all", !cmd.prizes);
        options.put("bet", cmd.bet);
        options.put("short", cmd.isShort);
        options.put("private", cmd.isPrivate);
        options.put("users", cmd.users);
        js.put("options", options);

        Log.i(TAG, "ChooseGameCmd " + cmd.toString());

        ws.send(js);
    }

    public void onEvent(AdSeenRequest cmd) {
        JSONObject js = new JSONObject();
        js.put("cmd", "bad_seen");
        js.put("type", cmd.getType());

        ws.send(js);
    }

    // INCOMING MESSAGES

    public void onbad_seen(JSONObject js) {
        // On status ok, posts AdSeenResponse with type narrowed to int and value as long. Any
        // other status, including a missing one, posts a generic error string id. json-simple
        // parses integers as Long, which is why the casts go through Long.
        String status = (String) js.get("status");
        if ("ok".equals(status)) {
            EventBus.getDefault().post(new AdSeenResponse((int) ((long) ((Long) js.get("type"))),
                    (long) ((Long) js.get("value"))));
        } else
            EventBus.getDefault().post(R.string.an_error_occured_try_again);
    }

    public void oncell_ok(JSONObject js) {
    }

    /**
     * Reads the position and state, drops the matching pending tap from gameBean, and posts a
     * CellStateUpdate. pos, card, row, cell, val and state must all be present, or unboxing a null
     * throws NullPointerException.
     */
    public void onmark_cell(JSONObject js) {
        JSONObject pos = (JSONObject) js.get("pos");
        int card = (int) ((long) pos.get("card"));
        int row = (int) ((long) pos.get("row"));
        int cell = (int) ((long) pos.get("cell"));
        int val = (int) ((long) js.get("val"));

        int state = (int) ((long) js.get("state"));

        gameBean.removeCellConfirmed(card, row, cell);

        EventBus.getDefault().post(new CellStateUpdate(card, row, cell, state));
    }

    public void onexit(JSONObject js) {
        // Repeats the reset that onEvent(GameExit) already did locally. A non-ok status posts the
        // creator-exit error string.
        if ("ok".equals(js.get("status"))) {
            gameBean.setCurrentGameId(0L);
            gameBean.clear();
            EventBus.getDefault().post(new FragmentSwitch(NewgameScreenFragment.class));
        } else
            EventBus.getDefault().post(R.string.game_exit_creator_error);
    }

    public void onping(JSONObject js) {
        // Answers each ping with a pong; the content of the incoming message is not read.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "pong");
        ws.send(jsonObject);
    }

    public void onnull(JSONObject js) {

    }

    public void onget_ptoken(JSONObject js) {
        // Replies with the stored GCM token, which may be null, and passes the request's __ field
        // back unchanged.
        String gcmToken = BeanStoreManager.getGCMToken();
        ws.send(toJson("cmd", "ptoken",
                "token", gcmToken,
                "__", js.get("__")
        ));
    }

    /**
     * Pairs the varargs as key, value, key, value. For example, toJson("cmd", "conv_read", "uid2",
     * 7) gives {cmd: conv_read, uid2: 7}. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key, and a repeated key keeps the later value.
     */
    private JSONObject toJson(Object... args) {
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < args.length; i = i + 2) {
            jsonObject.put(args[i], args[i + 1]);
        }
        return jsonObject;
    }

    public void onuser_joined(JSONObject js) {
        JSONObject profile = (JSONObject) js.get("profile");
        Long id = (Long) profile.get("id");
        PlayerInfo info = new PlayerInfo(profile);
        // The player is stored before UserJoined is posted, so subscribers that read the bean
        // already see the new player.
        CurrentGameBean.getInstance().setPlayerData(info);
        EventBus.getDefault().post(new UserJoined(info));
    }

    /**
     * Closes the dialog first. A code of no_coins toasts not-enough-points; any other or missing
     * code toasts the generic creation error. The features of the failed choice are then cleared.
     */
    public void onroom_choose_error(JSONObject js) {
        EventBus.getDefault().post(new DialogClose());
        String code = (String) js.get("code");
        if ("no_coins".equals(code))
            toastHandlerCallback.handleMessage(R.string.not_enough_points);
        else
            toastHandlerCallback.handleMessage(R.string.error_while_creating_game);

        gameBean.features.clear();
    }

    public void onneed_update(JSONObject js) {
        ApplicationWrapper.getInstance().showDialog(R.string.update_app);
    }

    /**
     * Two paths depending on type. A shared room clears features, rejoins a pending game id, marks
     * the room SHARED and stops the game. Any other type records the game id, sends a pending
     * invite, and shows the game screen for state 2 or the players list otherwise.
     */
    public void onroom_join_ok(JSONObject js) {
        int roomStatus = (int) ((long) js.get("state"));
        Object roomType = js.get("type");
        Log.i(TAG, "room_join_ok state = " + roomStatus + " " + (roomStatus == RoomState.STATE_STARTED));
        if (roomType != null && "shared".equals(((String) roomType))) {
            Long roomId = gameBean.getCurrentGameId();
            gameBean.features.clear();
            // connectToGame stores the game id before reconnecting to another server; when that
            // reconnect lands in the shared room, room_join for the stored id is sent from here.
            if (roomId != null && roomId > 0) {
                sendRoomJoinCommand(roomId);
            }
            gameBean.setRoomType(BaseGameBean.RoomType.SHARED);
            gameBean.onGameStop();
        } else {
            gameBean.setRoomType(BaseGameBean.RoomType.GAME);
            gameBean.setCurrentGameId((long) js.get("id"));
            // The invite waits until the server has given the room an id, and is cleared so a
            // later join does not send it again.
            if (uidToInvite != 0) {
                onEvent(new FriendInvite(uidToInvite));
                uidToInvite = 0;
            }
            if (roomStatus == RoomState.STATE_STARTED) {
                EventBus.getDefault().post(new FragmentSwitch(GameScreenFragment.class));
            } else {
                EventBus.getDefault().post(new FragmentSwitch(GamePlayersListFragment.class));
            }

        }
    }

    public void onuser_disconnect(JSONObject js) {
        EventBus.getDefault().post(new UserDisconnect((Long) js.get("id")));
    }

    public void onroom_user_exit(JSONObject js) {
        // Posts the PlayerInfo returned by removePlayerData for the user id, so subscribers get
        // the departed player's data.
        Long id = (Long) js.get("user");
        PlayerInfo data = CurrentGameBean.getInstance().removePlayerData(id);
        EventBus.getDefault().post(new UserDisconnected(data));
    }

    /**
     * State 2 (started) only shows the game screen. Any other state reloads the players from
     * data.users, stores them, switches to the players list and posts PlayersInGame. users is read
     * only in the second branch.
     */
    public void onroom_status(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        int state = (int) ((long) data.get("state"));
        gameBean.state = state;
        if (state == RoomState.STATE_STARTED) { // game in progress
            EventBus.getDefault().post(new FragmentSwitch(GameScreenFragment.class));
        } else { // invitation screen
            JSONArray users = (JSONArray) data.get("users");

            ArrayList<PlayerInfo> players = JsonBeanFactory.playerInfosFromJSONArray(users);

            CurrentGameBean.getInstance().setPlayerData(players);
            EventBus.getDefault().post(new FragmentSwitch(GamePlayersListFragment.class));
            EventBus.getDefault().post(new PlayersInGame(players));
        }
    }

    public void onpre_start_ok(JSONObject js) {
        // Only switches to the game fragment; the log records how many barrels are visible at that
        // moment.
        Log.i(TAG, "onpre_start_ok " + gameBean.getVisibleBarrels().size());
        EventBus.getDefault().post(new FragmentSwitch(GameScreenFragment.class));
    }

    public void onstart_ok(JSONObject js) {
        EventBus.getDefault().post(new GameStart());
    }

    public void onrt_message(JSONObject js) {
        // Any exception from the cast or from showing the message is caught, so a malformed text
        // is dropped without notice.
        try {
            ApplicationWrapper.getInstance().showMessage((String) js.get("text"));
        } catch (Exception e) {

        }
    }

    public void onad_load(JSONObject js) {
        // Posts the game-starting string id, then asks for the result-screen interstitial to be
        // prepared.
        EventBus.getDefault().post(R.string.game_starting);
        EventBus.getDefault().post(new PrepareInterstitial(AdManager.resultScreenAd));
    }

    public void ontsync(JSONObject js) {
        // Turns the server's elapsed time into a local start time (see the gameStartTimestamp
        // field); a later tsync overwrites it.
        long dt = (long) js.get("dt");
        gameStartTimestamp = System.currentTimeMillis() - dt;
    }

    /**
     * Keeps the public state field and EventBus subscribers in step; all state changes in this
     * class pass through here.
     */
    public void onNetworkStateChanged(ProtocolState state) {
        this.state = state;
        EventBus.getDefault().post(state);
    }



    /**
     * Always refreshes state, options and the full barrel order. Only for a started game does it
     * also rebuild the players, the visible barrels and the own cards, then post CardsList and
     * switch to the merged screen and the game fragment.
     */
    public void ongame_status(JSONObject js) {
        JSONArray cards = (JSONArray) js.get("cards");
        JSONArray mask = (JSONArray) js.get("stat");
        int state = (int) ((long) js.get("state"));
        gameBean.state = state;
        // Options go through the internal GameOptions class, not the util.beans GameOptions that
        // oninvited maps.
        gameBean.setGameOptions(ReflectionJsonMapper.toObject(com.lorlemex.loto.util.beans.internal.GameOptions.class, (JSONObject) js.get("options")));
        JSONArray allBarrels = (JSONArray) js.get("allBarrels");
        gameBean.allBarrels = new ArrayList<Integer>();
        // Kept in the server's order, so index 0 is the next barrel to draw.
        for (int i = 0; i < allBarrels.size(); i++) {
            gameBean.allBarrels.add((int) ((long) allBarrels.get(i)));
        }
        Log.i(TAG, "speed " + gameBean.getGameOptions().speed);
        Log.i(TAG, "users " + gameBean.getGameOptions().users);
        // In a game that is not started, the stored players, visible barrels and own cards keep
        // their earlier values.
        if (state == RoomState.STATE_STARTED) {
            CurrentGameBean.getInstance().setPlayerData(JsonBeanFactory.playerInfosFromJSONArray((JSONArray) js.get("users")));
            JSONArray barrels = (JSONArray) js.get("barrels");
            ArrayList<Integer> arr = new ArrayList<Integer>();
            for (Object barrel : barrels) {
                arr.add((int) ((long) barrel));
            }
            gameBean.setVisibleBarrels(arr);
            Log.i(TAG, "barrels " + arr.size());

            ArrayList<Card> cardsArr = new ArrayList<Card>();
            // cards and stat are parallel arrays: card i is built from cards[i] with the mask
            // stat[i], so stat needs at least as many entries as cards.
            for (int i = 0; i < cards.size(); i++) {
                Card c = Card.fromJSON((JSONArray) cards.get(i), (JSONArray) mask.get(i));
                cardsArr.add(c);
            }
            Log.w(TAG, "own: " + cardsArr.size());

            // Kept for the game fragment, which is made after this post and reads them on resume.
            gameBean.ownCards = cardsArr;
            EventBus.getDefault().post(new CardsList(cardsArr));
            EventBus.getDefault().post(new ScreenSwitch(MergedFragmentsScreen.class));
            EventBus.getDefault().post(new FragmentSwitch(GameScreenFragment.class));
        }
    }

    public void onnumber(JSONObject js) {
        // Calls onGameStart(0L) for each number message; nothing in the message itself is read.
        gameBean.onGameStart(0L);
    }

    public void onmissed(JSONObject js) {

    }

    public void onrow_full(JSONObject js) {
        // Adding 0 unboxes val to a long before the int cast; the user id stays boxed.
        EventBus.getDefault().post(new RowFull((Long) js.get("user"), (int) ((Long) js.get("val") + 0)));
    }

    public void onrow_part(JSONObject js) {
        EventBus.getDefault().post(new RowPart((Long) js.get("user"), (int) ((Long) js.get("val") + 0)));
    }

    public void onusing_feature(JSONObject js) {
        // A missing hint stays null.
        String hint = null;
        Object hintO = js.get("hint");
        if (hintO != null) {
            hint = (String) hintO;
        }
        UsingFeature event = new UsingFeature(
                (int) ((long) js.get("type")),
                ((Boolean) js.get("status")),
                hint);
        // status true records the feature type in gameBean.features and false removes it. The
        // event is posted after the map changes, so subscribers see the updated features.
        if (event.status) {
            gameBean.features.put(event.type, event.status);
        } else
            gameBean.features.remove(event.type);
        EventBus.getDefault().post(event);
    }

    public void onscore(JSONObject js) {

    }

    /**
     * Builds one result per data entry, using delta1 as reward and the name and avatar from the
     * stored player info. Each id must be in the bean's players, and data must not be empty
     * because of get(0) below.
     */
    public void onroom_close(JSONObject js) {
        JSONArray data = (JSONArray) js.get("data");

        ArrayList<GameResultsBean> resultsBeans = new ArrayList<GameResultsBean>();
        for (Object oData : data) {
            JSONObject oDataObject = (JSONObject) oData;
            long id = (Long) oDataObject.get("id");
            long reward = (Long) oDataObject.get("delta1");
            PlayerInfo info = gameBean.getPlayerInfo(id);
            resultsBeans.add(new GameResultsBean(id, info.name, info.avatar, 0, reward));
        }

        gameBean.gameResults = resultsBeans;
        // Clearing the game id means a later shared-room join in onroom_join_ok does not try to
        // rejoin this closed room.
        gameBean.setCurrentGameId(0L);
        gameBean.features.clear();
        JSONArray array = (JSONArray) js.get("barrelsLeft");
        // Winners are all entries whose reward equals the first entry's. Example: rewards 300,
        // 300, 0 give two winners. GameOver receives a copy of allBarrels, so later changes to the
        // bean do not affect it.
        long maxReward = resultsBeans.get(0).reward;
        ArrayList<GameResultsBean> winners = new ArrayList<GameResultsBean>();
        for (int i = 0; i < resultsBeans.size(); i++) {
            GameResultsBean bean = resultsBeans.get(i);
            if (bean.reward == maxReward) {
                winners.add(bean);
            }
        }
        EventBus.getDefault().post(new GameOver(
                winners, new ArrayList<Integer>(gameBean.allBarrels)
        ));

        gameBean.onGameStop();
    }

    public void onauth_ok(JSONObject js) {
        // Marks the session authenticated, stores the profile and its id, updates versionCode only
        // when va is present, and posts the profile and then READY.
        isAuth = true;

        UserProfile userProfile = ReflectionJsonMapper.toObject(UserProfile.class, (JSONObject) js.get("profile"));

        userId = userProfile.id;
        BeanStoreManager.putUserProfile(userProfile);

        if (js.get("va") != null)
            ApplicationWrapper.versionCode = (int) ((long) js.get("va"));


        EventBus.getDefault().post(userProfile);

        {
            onNetworkStateChanged(ProtocolState.READY);
            if (!wasSomedayAuth) {
                wasSomedayAuth = true;
                String gcmToken = BeanStoreManager.getGCMToken();
                // No ptoken is sent when no GCM token is stored; onget_ptoken answers a later
                // server request for it.
                if (gcmToken != null) {
                    ws.send(toJson("cmd", "ptoken",
                            "token", gcmToken,
                            "__", js.get("__")
                    ));
                }
                requestConversations();
            }
            // Sent after every auth, including reconnects, unlike the one-time block above.
            JSONObject facadeListCmd = new JSONObject();
            facadeListCmd.put("cmd", "facade_list");
            ws.send(facadeListCmd);
        }

        Analytics.sendGAEvent("net", "authenticated");
    }

    @Deprecated
    public void onSlowConnection() {
    }


    /**
     * Replaces both server lists in ServerChooseUtil. The local ws list hides the router field of
     * the same name inside this method.
     */
    public void onfacade_list(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        JSONArray jhttp = (JSONArray) data.get("http");
        JSONArray jws = (JSONArray) data.get("ws");

        ArrayList<String> ws = CollectionUtils.toStringList(jws);
        ArrayList<String> http = CollectionUtils.toStringList(jhttp);
        ServerChooseUtil.setNewServersLists(ws, http);
    }

    /**
     * Registers one Conversation for each member other than userId in each conversation. For users
     * [own id, 42] in conversation 5, only (5, 42) is added. A reply with error, and any
     * processError, is ignored.
     */
    public void requestConversations() {
        ws.send(toJson("cmd", "conv_list"), new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "requestConversations " + output.toJSONString());
                if (output.get("error") == null) {
                    JSONArray data = (JSONArray) output.get("data");

                    for (Object obj : data) {
                        JSONObject conv = (JSONObject) obj;

                        long cid = (long) conv.get("id");
                        JSONArray users = (JSONArray) conv.get("users");
                        for (Object u : users) {
                            long uid = (long) u;
                            if (uid != userId)
                                ConversationsManager.addConversation(new Conversation(cid, uid));
                        }
                    }
                }
            }

            @Override
            public void processError(int responseCode) {

            }
        });
    }

    public void requestConversationData(final long cid,
                                        final long uid,
                                        final UIObjectCallback response) {
        Log.i(TAG, "requestConversationData " + cid + " " + uid);
        JSONObject jsonObject;
        // cid 0 asks by partner uid alone; otherwise cid and uid are both sent.
        if (cid == 0) {
            jsonObject = toJson("cmd", "conv_read", "uid2", uid);
        } else {
            jsonObject = toJson("cmd", "conv_read", "cid", cid, "uid2", uid);
        }
        ws.send(jsonObject, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "requestConversationData " + output.toJSONString());
                if (output.get("error") == null) {
                    JSONObject jConversation = (JSONObject) output.get("data");

                    // This cid hides the parameter and comes from the reply, so a request made
                    // with cid 0 is stored under the id the server returns.
                    long cid = (long) jConversation.get("id");
                    JSONArray data = (JSONArray) jConversation.get("data");
                    ArrayList<ConversationMessage> messages = new ArrayList<ConversationMessage>();
                    for (int i = 0; i < data.size(); i++) {
                        messages.add(ReflectionJsonMapper.toObject(ConversationMessage.class,
                                (JSONObject) data.get(i)));
                    }
                    // Messages are reversed, so the stored order is the opposite of the server's.
                    // response may be null, in which case the conversation is only stored.
                    Collections.reverse(messages);
                    Conversation conversation = new Conversation(cid, uid, messages);
                    ConversationsManager.addConversation(conversation);

                    if (response != null) {
                        response.handleMessage(conversation);
                    }
                }
            }

            @Override
            public void processError(int responseCode) {

            }
        });
    }

    public void clearConversation(final long cid,
                                  final UIObjectCallback response) {
        JSONObject jsonObject = toJson("cmd", "conv_clear", "cid", cid);
        ws.send(jsonObject, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                // Runs on any reply, error or not. getConversation must return a stored
                // conversation for cid, or the assignment throws NullPointerException.
                Conversation conversation = ConversationsManager.getConversation(cid);
                conversation.messages = new ArrayList<ConversationMessage>();
                ConversationsManager.addConversation(conversation);
                if (response != null) {
                    response.handleMessage(conversation);
                }
            }

            @Override
            public void processError(int responseCode) {

            }
        });
    }


    public void requestUserProfile(long uid,
                                   UIObjectCallback<BaseUserProfile> callback) {
    }

    public void trySendMessage(final long cid,
                               String content) {
        // The message is added locally only from the data the server sends back, so nothing is
        // stored if the reply has error or fails.
        Log.i(TAG, "trySendMessage " + cid + " " + content);
        JSONObject jsonObject = toJson("cmd", "conv_write",
                "cid", cid,
                "content", content);
        ws.send(jsonObject, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "trySendMessage " + output.toJSONString());
                if (output.get("error") == null) {
                    ConversationMessage message =
                            ReflectionJsonMapper.toObject(ConversationMessage.class,
                                    (JSONObject) output.get("data"));

                    ConversationsManager.addMessage(message);
                }
            }

            @Override
            public void processError(int responseCode) {

            }
        });
    }

    public void onprofile(JSONObject js) {
        // Applies each key in data to the stored profile by field name and saves it, a partial
        // update that also sets isAuth. A stored profile must exist, because the fields are set on
        // it directly.
        isAuth = true;

        UserProfile profile = BeanStoreManager.getUserProfile();
        JSONObject jsonObject = (JSONObject) js.get("data");

        for (Object key : jsonObject.keySet()) {
            ReflectionJsonMapper.setField(profile, (String) key, jsonObject.get(key));
        }

        BeanStoreManager.putUserProfile(profile);
        EventBus.getDefault().post(profile);
    }

    public void oninvite(JSONObject js) {
        // Only status fail counts as an error; any other status, including none, posts
        // invite_delivered. no_user, unknown codes and a missing code all post the generic invite
        // error.
        String status = (String) js.get("status");
        if ("fail".equals(status)) {
            String errCode = (String) js.get("code");
            if (errCode == null)
                EventBus.getDefault().post(R.string.user_invite_error);
            else
                switch (errCode) {
                    case "already_in_game":
                        EventBus.getDefault().post(R.string.already_in_game);
                        break;
                    case "no_user":
                        EventBus.getDefault().post(R.string.user_invite_error);
                        break;
                    case "already":
                        EventBus.getDefault().post(R.string.invited_already);
                        break;
                    case "internal":
                        EventBus.getDefault().post(R.string.an_error_occured_try_again);
                        break;
                    default:
                        EventBus.getDefault().post(R.string.user_invite_error);
                }
        } else {
            EventBus.getDefault().post(R.string.invite_delivered);
        }
    }

    public void oninvited(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        Log.i(TAG, "oninvited " + js);
        // The same data object supplies both the named fields and the GameOptions mapped from it;
        // the last argument is always 0.
        EventBus.getDefault().post(new IamInvited((Long) data.get("id"),
                (Long) data.get("bet"),
                ReflectionJsonMapper.toObject(GameOptions.class, data),
                (Long) data.get("srcId"),
                (String) data.get("srcName"),
                (String) data.get("srcAvatar"),
                (String) data.get("url"), 0));
    }

    public void onauth_error(JSONObject js) {
        // Clears the token on the stored profile and shows the register screen. A missing stored
        // profile is tolerated by catching the NullPointerException.
        isAuth = false;
        try {
            UserProfile userProfile = BeanStoreManager.getUserProfile();
            userProfile.setToken(null);
            BeanStoreManager.putUserProfile(userProfile);
        } catch (NullPointerException e) {

        }
        EventBus.getDefault().post(new ScreenSwitch(RegisterScreen.class));
    }

    public void onjoin_error(JSONObject js) {
        Log.i(TAG, "onjoin_error " + (gameBean == null) + " " + js);
        // The game id is cleared and the game stopped for every code. Only no_coins, no_places and
        // no_room toast and return to the new-game fragment. A missing code makes the string
        // switch throw NullPointerException.
        gameBean.setCurrentGameId(0L);
        gameBean.onGameStop();

        switch ((String) js.get("code")) {
            case ("no_coins"):
                EventBus.getDefault().post(new ScreenSwitch(MergedFragmentsScreen.class));
                EventBus.getDefault().post(new FragmentSwitch(NewgameScreenFragment.class));
                toastHandlerCallback.handleMessage(R.string.not_enough_points);
                break;
            case ("no_places"):
                EventBus.getDefault().post(new ScreenSwitch(MergedFragmentsScreen.class));
                EventBus.getDefault().post(new FragmentSwitch(NewgameScreenFragment.class));
                toastHandlerCallback.handleMessage(R.string.error_while_joining_to_room);
                break;
            case ("no_room"):
                toastHandlerCallback.handleMessage(R.string.error_while_joining_to_room);
                EventBus.getDefault().post(new ScreenSwitch(MergedFragmentsScreen.class));
                EventBus.getDefault().post(new FragmentSwitch(NewgameScreenFragment.class));
                break;
        }
    }

    /**
     * Called by onroom_join_ok for a pending id and by connectToGame when already on the target
     * server.
     */
    public void sendRoomJoinCommand(long roomId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "room_join");
        jsonObject.put("id", roomId);
        Log.i(TAG, "try to join to room " + roomId);
        ws.send(jsonObject);
    }

    public void onconfig(JSONObject js) {

    }

    /**
     * Room state codes compared with the server's state field: 1 is waiting, 2 is started.
     */
    static class RoomState {
        static int STATE_WAITING = 1;
        static int STATE_STARTED = 2;
    }

    public void onerror(JSONObject js) {
        // The code is looked up in ProtocolError by exact, case-sensitive name, and an unknown
        // name raises IllegalArgumentException, which is ignored. Only ENUSR acts: toast, clear
        // the stored token, and go to the register screen.
        Log.w(TAG, js.toJSONString());
        String code = (String) js.get("code");

        try {
            ProtocolError error = ProtocolError.valueOf(code);
            Log.w(TAG, "WS Error: " + code);
            switch (error) {
                case ENUSR:
                    toastHandlerCallback.handleMessage(R.string.user_not_exists);
                    UserProfile userProfile = BeanStoreManager.getUserProfile();
                    userProfile.setToken(null);
                    BeanStoreManager.putUserProfile(userProfile);
                    EventBus.getDefault().post(new ScreenSwitch(RegisterScreen.class));
                    break;
            }
        } catch (IllegalArgumentException ignored) {
        }

    }

    // SERVERS CONNECTION

    public void manualReconnect(String url) {
        // Auth is cleared before redirecting so the new connection authenticates again from
        // onOpen.
        isAuth = false;
        ws.setRedirectUri(url);

        ws.reconnect();
    }

    public void connectToGame(String url, long gameId) {
        isAuth = false;
        Log.i(TAG, "connectToGame " + url + " " + ws.getWsUrl() + " " + url.equals(ws.getWsUrl()));
        // On the same server it only sends room_join. Otherwise it stores gameId, which
        // onroom_join_ok sends once the new connection joins the shared room, and reconnects.
        if (url.equals(ws.getWsUrl())) {
            sendRoomJoinCommand(gameId);
        } else {
            gameBean.setCurrentGameId(gameId);
            ws.setRedirectUri(url);
            ws.reconnect();
        }
    }

    /**
     * Success passes the reply's value; a non-ok status passes its code; a transport error passes
     * ERR_NET.
     */
    public void sendDaylyGift(final UIObjectErrCallback<String, Long> uiObjectErrCallback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "bdayly_gift");
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, output.toJSONString() + "");
                String status = (String) output.get("status");
                if ("ok".equals(status)) {
                    uiObjectErrCallback.onSuccess((long) ((Long) output.get("value")));
                } else
                    uiObjectErrCallback.onError((String) output.get("code"));
            }

            @Override
            public void processError(int responseCode) {
                uiObjectErrCallback.onError(ERR_NET);
            }
        });
    }

    /**
     * Here errors arrive in an err field rather than status; no err means success with a null
     * result.
     */
    public void sendGift(Long id, long coins, int type, final UIObjectErrCallback<String, Void> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "send_gift");
        js.put("id", id);
        js.put("count", coins);
        js.put("type", type);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, output.toJSONString() + "");
                String err = (String) output.get("err");
                if (err != null)
                    callback.onError(err);
                else
                    callback.onSuccess(null);
            }

            @Override
            public void processError(int responseCode) {
                callback.onError(ERR_NET);
            }
        });
    }

    public void onError(Exception ex) {
        // The class is compared exactly, so only UnresolvedAddressException itself, not a
        // subclass, sets DISCONNECTED; other exceptions change nothing.
        if (ex.getClass().equals(UnresolvedAddressException.class)) {
            onNetworkStateChanged(ProtocolState.DISCONNECTED);
        }
    }

    /**
     * The error string is err followed by the response code; processError(500) gives err500.
     */
    public void askChatMessages(String lang, final UIObjectErrCallback<String, ArrayList<ChatMessage>> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_load");
        js.put("lang", lang);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, output.toJSONString() + "");
                JSONArray array = (JSONArray) output.get("data");

                ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
                for (int i = 0; i < array.size(); i++) {
                    chatMessages.add(ReflectionJsonMapper.toObject(ChatMessage.class,
                            (JSONObject) array.get(i)));
                }

                callback.onSuccess(chatMessages);
            }

            @Override
            public void processError(int responseCode) {
                callback.onError("err" + responseCode);
            }
        });
    }

    public void sendGameAction(int action) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "game_action");
        jsonObject.put("code", action);
        ws.send(jsonObject);
    }

    public void ongame_action(JSONObject js) {
        int code = (int) ((long) js.get("code"));
        // Posts a GameAction carrying the code and the uid that came with it.
        long uid = (long) js.get("uid");
        GameAction action = new GameAction(code, uid);

        EventBus.getDefault().post(action);
    }

    public void onchat_msg(JSONObject js) {
        ChatMessage message =
                ReflectionJsonMapper.toObject(ChatMessage.class,
                        (JSONObject) js.get("data"));

        EventBus.getDefault().post(message);
    }

    public void onredirect(JSONObject js) {
        String url = (String) js.get("url");
        // Without a url, the next websocket uri from ServerChooseUtil is used; manualReconnect
        // then clears auth and reconnects.
        if (url == null) {
            url = ServerChooseUtil.getNextWsUri();
        }
        manualReconnect(url);
    }

    public void sendChatMessage(String text, String lang) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_msg");
        js.put("content", text);
        js.put("lang", lang);
        ws.send(js);
    }

    /**
     * The profile goes to the callback and is also posted on EventBus. On processError neither
     * happens.
     */
    public void askPublicUserProfile(long uid, final UIObjectCallback<UserProfilePublic> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "user_profile");
        js.put("id", uid);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, output.toJSONString());
                UserProfilePublic profilePublic = ReflectionJsonMapper.toObject(UserProfilePublic.class, (JSONObject) output.get("data"));
                callback.handleMessage(profilePublic);
                EventBus.getDefault().post(profilePublic);
            }

            @Override
            public void processError(int responseCode) {
            }
        });
    }

    public void sendComplaint(long uid, int complaint, final UIObjectErrCallback<String, Boolean> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "complaint");
        js.put("destId", uid);
        js.put("reason", complaint);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "" + output.toJSONString());
                // err is turned into text; otherwise data must be a Boolean. A transport error
                // passes only the numeric code as text.
                if (output.get("err") != null)
                    callback.onError(output.get("err").toString());
                else
                    callback.onSuccess((boolean) (Boolean) output.get("data"));
            }

            @Override
            public void processError(int responseCode) {
                callback.onError(responseCode + "");
            }
        });
    }

    public void askSharedChatLanguages(final UIObjectCallback<List<String>> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_langs");
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "" + output.toJSONString());
                JSONArray data = (JSONArray) output.get("data");
                callback.handleMessage(ReflectionJsonMapper.toList(data));
            }

            @Override
            public void processError(int responseCode) {
                // A transport error yields an empty list, so callers see the same result as a
                // server with no languages.
                callback.handleMessage(new ArrayList<String>());
            }
        });
    }

    public void loadAssets(final UIObjectErrCallback<String, Asset[]> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "get_assets");
        js.put("uid", userId);

        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "" + output.toJSONString());
                if (output.get("err") != null)
                    callback.onError((String) output.get("err"));
                else {
                    // Each response entry becomes an Asset from its id and its item narrowed to
                    // int, in the reply's order.
                    JSONArray array = (JSONArray) output.get("response");
                    int len = array.size();
                    Asset[] assets = new Asset[len];
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        assets[i] = new Asset((Long) obj.get("id"), (int) ((long) obj.get("item")));
                    }
                    callback.onSuccess(assets);
                }
            }

            @Override
            public void processError(int responseCode) {
                callback.onError(ERR_NET);
            }
        });
    }

    @Override
    public void sendChatComplaint(long uid, final UIObjectErrCallback<String, String> callback) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_complaint");
        js.put("user", uid);
        ws.send(js, new WebsocketCommand.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                Log.i(TAG, "" + output.toJSONString());
                // The reply's status is passed on as success whatever its value; only a transport
                // error reaches onError.
                callback.onSuccess((String) output.get("status"));
            }

            @Override
            public void processError(int responseCode) {
                callback.onError(ERR_NET);
            }
        });
    }

    /**
     * Names must match the server codes exactly, including the lowercase format, because onerror
     * uses valueOf.
     */
    public enum ProtocolError {
        AUTH_PROTOCOL_MISMATCH,
        format,
        RQNAC,
        REQAC,
        NEPCG,
        ENUSR,
    }
}
