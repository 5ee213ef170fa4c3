/*
 * Keeps a single websocket session to a game server. It picks server addresses from lists stored
 * in shared preferences or fetched over HTTP, connects, and authenticates with the stored token.
 * Each incoming JSON command is turned into updates of the shared CurrentGameBean, the stored
 * profile and conversations, and named events passed to handleObjectCommand. Disconnects,
 * connection-thread errors and redirects feed back into connect(), which retries after 1.5 s,
 * moves to another websocket address, or refetches the lists. During a game, barrels drop from a
 * local queue on a tick timer that server numbers keep in step, and taps are kept until the server
 * confirms them.
 */
package com.lorlemex.loto.net.websocket;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.UserCollectedRow;
import com.lorlemex.loto.events.UsingFeature;
import com.lorlemex.loto.ui.screen.game.GameResultsActivity;
import com.lorlemex.loto.util.beans.Conversation;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.JsonBeanFactory;
import com.lorlemex.loto.util.beans.game.Card;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.user.UserProfile;
import common.ForegroundCheck;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.storage.ConversationsManager;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.net.http.commands.ServersList;
import com.lorlemex.net.util.NetworkUtil;
import com.lorlemex.util.Analytics;
import util.CollectionUtils;
import util.ReflectionJsonMapper;
import util.TimerHelper;
import com.lorlemex.util.Version;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Overrides the base connector's connect, lifecycle callbacks and command dispatch. Most state
 * here belongs to the instance, but the two server lists are static and so are shared by every
 * instance.
 */
public class LotoGameConnector extends WebsocketConnector {

    /**
     * Room state values the server sends in game_status and room_status. They are compared with
     * gameBean.state, for example to decide whether an exiting player stays listed.
     */
    public static class RoomState {
        public static final int STATE_WAITING = 1;
        public static final int STATE_STARTED = 2;
    }

    public static final String ERR_NOT_ENOUGH_CURRENCY = "EBNEC";
    public static final String ERR_CANNOT_APPLY_TO_SELF = "err_self";

    public String reconnectUrl = null;


    protected static LotoGameConnector defaultConnector;

    /**
     * authorization flag
     */
    private boolean isAuth = false;

    /**
     * true once the connection has been authenticated at least once since app start
     */
    private boolean wasSomedayAuth = false;

    /**
     * Local clock time at which the current game started, derived in ontsync from the server's
     * elapsed time. sendTapCommand subtracts it to report when a cell was marked.
     */
    private long gameStartTimestamp = 0;

    /**
     * object for store current game data
     */
    private CurrentGameBean gameBean = CurrentGameBean.getInstance();
    /**
     * Current user ID
     */
    private long userId;

    private long uidToInvite = 0L;

    /**
     * Server address passed to the most recent connectToGame call.
     */
    private String currentGameServerId = null;

    private int gameConnectTryesCounter = 0;

    private String currentWsAddress = null;
    private String currentHttpAddress = null;

    /**
     * Candidate HTTP and websocket addresses. They are loaded from preferences on first use,
     * refilled by the servers-list fetch or a facade_list push, and shrunk as failing addresses
     * are removed.
     */
    static ArrayList<String> HttpUrls;
    static ArrayList<String> WsUrls;

    /**
     * Counts room rejoin attempts after a twice_login join error. It is capped at 5 and reset to 0
     * on each auth_ok.
     */
    int twice_loginReconnectTryes = 0;

    /**
     * Holds the single pending 1.5 s reconnect. Every place that schedules it checks isScheduled()
     * first, so reconnects do not stack.
     */
    private TimerHelper reconnectTimer = new TimerHelper();

    /**
     * URL to reconnect in any case of reconnect
     */
    private String reconnectAddress = null;


    /**
     * Set while a servers-list fetch is outstanding; both fetch callbacks clear it. While it is
     * set, connect() returns false at once.
     */
    private boolean serversListAcquiringInProgress = false;

    /**
     * Users chosen in sendGameCreate. Invites go to each of them once room_join_ok confirms the
     * new room, and the array is then dropped.
     */
    private BaseUserProfile[] usersWaitingInvite;

    /**
     * Whether the push token went out in this session; get_ptoken clears it so the server can ask
     * again.
     */
    private boolean pushtokenWasSendt = false;

    /**
     * Number of servers-list fetches started. A failed fetch shows a dialog on the tenth attempt,
     * and gotoNextHttpServerOrigin stops refetching once the count reaches 10.
     */
    private int serversListAcquiringTryesCount = 0;

    /**
     * Ticks the local barrel queue during a game; see sheduleBarrelsDropOutTimer.
     */
    TimerHelper barrelsDropOutTimerWrapper = new TimerHelper();

    /**
     * When false, the next disconnect is reported as DISCONNECTED_TIMEOUT and no reconnect is
     * attempted. AliveTask clears it after a long silence, and connect() sets it again.
     */
    private boolean needReconnect = true;
    public Context context;

    /**
     * Ping timer started after each auth_ok. lastMsgTimestamp is refreshed by every incoming
     * command and by connect(), and AliveTask compares it with the current time.
     */
    protected Timer aliveTimer;
    protected long lastMsgTimestamp;
    protected JSONObject pingCommand = new JSONObject();

    /**
     * Set by the server in auth_ok. When true, joining a game hosted at another websocket address
     * switches the connection first. When false, the join goes out on the current connection.
     */
    private boolean shouldReconnectOnGameInvites = true;

    private short correctionTime = 0;


    /**
     * Ticks counted since the last locally shown barrel. A barrel drops when the count reaches 20,
     * and onnumber adds or subtracts 2 to pull the local pace toward the server's.
     */
    private int ticksCountSinceLastTurn = 0;


    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static LotoGameConnector getDefault() {
        if (defaultConnector == null) {
            defaultConnector = new LotoGameConnector();
        }
        return defaultConnector;
    }

    public LotoGameConnector() {
        // Body of the keep-alive message that AliveTask sends every 5 s.
        pingCommand.put("cmd", "-");
    }

    public String getCurrentWsUri() {
        return currentWsAddress;
    }

    /**
     * A null address means none is known yet. The servers lists are obtained instead and false is
     * returned; obtainServersLists connects by itself once it has an address.
     */
    @Override
    protected boolean connect(String uri) {
        Log.i(LOG, "connect " + uri);
        if (uri == null) {
            obtainServersLists();
            return false;
        } else {
            return super.connect(uri);
        }
    }

    public boolean connect() {
        // Resets the silence clock that AliveTask checks, so time spent disconnected does not
        // count against the new connection.
        lastMsgTimestamp = System.currentTimeMillis();

        // A fetch in progress will connect by itself, so a second attempt is skipped.
        if (serversListAcquiringInProgress) {
            return false;
        }
        // Turns automatic reconnection back on in case AliveTask switched it off.
        needReconnect = true;
        boolean res = connect(currentWsAddress);
        return res;
    }

    /**
     * Drops the address that just failed from the shared list, picks a random remaining one,
     * stores it as net:currentWs and reopens. Once the list is empty, for example after each of
     * three addresses has failed once, it fetches the servers lists instead.
     */
    private void connectToNextWsUrl() {
        WsUrls.remove(currentWsAddress);
        int sz = WsUrls.size();
        if (sz > 0) {
            currentWsAddress = WsUrls.get(new Random().nextInt(sz));
            putString("net:currentWs", currentWsAddress);
            close();
            connect(currentWsAddress);
        } else {
            obtainServersLists();
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        onNetworkStateChanged(ProtocolState.CONNECTED);
        // Each new connection authenticates automatically when a token is stored. Without a token
        // the connection stays unauthenticated until auth() is called.
        String at = BeanStoreManager.getAuthToken();
        if (at != null) {
            auth(at);
        }

    }

    /**
     * Cancels and forgets the ping timer. It runs before onauth_ok creates a new timer, so two
     * timers do not ping at once, and it also runs on disconnects and connection errors.
     */
    private void freeAliveTimer() {
        if (aliveTimer != null) {
            aliveTimer.cancel();
        }
        aliveTimer = null;
    }

    /**
     * Picks how to recover from a dropped socket. If AliveTask closed it, the state becomes
     * DISCONNECTED_TIMEOUT and nothing else happens. Before authentication, no internet emits
     * onDisconnected, and otherwise the next websocket address is tried. After authentication, a
     * pending reconnectAddress on another server is connected at once; the same server, or no
     * target, is retried after 1.5 s.
     */
    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        freeAliveTimer();
        if (needReconnect) {
            ProtocolState oldState = state;
            onNetworkStateChanged(ProtocolState.DISCONNECTED);

            if (!isAuth) {
                if (!NetworkUtil.hasInternet(context)) {
                    handleObjectCommand("onDisconnected", null);
                } else {
                    connectToNextWsUrl();
                }
            } else {
                if (reconnectAddress != null) {    //process reconnect
                    if (currentWsAddress.equals(reconnectAddress)) { //if reconnectAddress=currentServer, try connect in 1.5 seconds
                        if (!reconnectTimer.isScheduled()) {
                            reconnectTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    connect();
                                }
                            }, 1500);
                        }
                    } else {  //currentServer!=reconnectAddress, reconnect now
                        currentWsAddress = reconnectAddress;
                        connect();
                    }
                } else {
                    if (!reconnectTimer.isScheduled()) {
                        reconnectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }, 1500);
                    }
                }
            }
        } else {
            onNetworkStateChanged(ProtocolState.DISCONNECTED_TIMEOUT);
        }

        // Cleared only after the branches above, so they can still tell whether the lost session
        // had been authenticated.
        isAuth = false;
    }

    public void profileSync() {
        send(toJson("cmd", "profile_sync"));
    }


    //говорим серверу что партнер установлен
    public void sendPartnerAppInstalled(String appName) {
        send(toJson("cmd", "partner_app_installed"));
    }

    public void sendDeleteAccountCommand() {
        send(toJson("cmd", "delete_account"));
    }

    /**
     * Listeners get a connectionState event only on an actual change, so repeated DISCONNECTED
     * reports during retries produce one event. The field is updated either way.
     */
    private void onNetworkStateChanged(ProtocolState newState) {
        if (!newState.equals(state)) {
            handleObjectCommand("connectionState", newState);
        }
        state = newState;
    }


    /**
     * If the socket is already down, only a 1.5 s reconnect is scheduled. If it still reports
     * connected, pinging stops and the socket is closed before the reconnect is scheduled, and a
     * toast tells the user the app is waiting for a connection.
     */
    @Override
    protected void onExceptionOnConnectionThread(Exception ex) {
        super.onExceptionOnConnectionThread(ex);
        if (!isConnected()) {
            Log.w(LOG, "reconnecting after close: " + currentWsAddress);
            if (!reconnectTimer.isScheduled()) {
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, 1500);
            }
        } else {
            freeAliveTimer();
            close();

            if (!reconnectTimer.isScheduled()) {
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, 1500);
            }

            handleToastCommand(R.string.waiting_for_connection);
        }

    }

    /**
     * Makes sure both server lists and a current address of each kind exist, fetching them over
     * HTTP when any is missing, and then connects. The websocket address is random only when no
     * game id is held. During a game the stored net:currentWs is kept, so the client returns to
     * the server that hosts the game.
     */
    protected void obtainServersLists() {
        Log.w(LOG, "obtaining servers list");
        // The context is replaced here with the application instance, so the preference reads
        // below have a context even if none was set before.
        this.context = null;
        if (context == null)
            context = ApplicationWrapper.getInstance();

        if (WsUrls == null) {
            WsUrls = getStringArray("net:WsUrls");
        }

        if (HttpUrls == null) {
            HttpUrls = getStringArray("net:HttpUrls");
        }

        if (currentWsAddress == null) {

            Log.i(LOG, "gameBean.getCurrentGameId() " + gameBean.getCurrentGameId() + " " + (WsUrls.size() > 0));
            if (gameBean.getCurrentGameId() == 0 && WsUrls.size() > 0) {
                currentWsAddress = WsUrls.get(new Random().nextInt(WsUrls.size()));
            } else {
                currentWsAddress = getString("net:currentWs");
            }
        }


        if (currentHttpAddress == null) {
            currentHttpAddress = getString("net:currentHttp");
        }

        // Any gap triggers a fetch: an empty list, or an unknown current address of either kind.
        // Each fetch started is counted for the error dialog.
        if (WsUrls.size() == 0 || HttpUrls.size() == 0 || currentHttpAddress == null || currentWsAddress == null) {
            handleToastCommand(R.string.getting_servers_list);
            serversListAcquiringInProgress = true;

            serversListAcquiringTryesCount++;
            new ServersList(new HttpBaseCommand.AsyncResponse<JSONArray>() {
                @Override
                public void processFinish(JSONArray output) {
                    serversListAcquiringInProgress = false;

                    for (Object aResult : output) {
                        JSONObject rec = (JSONObject) aResult;
                        String ws = (String) rec.get("ws");
                        String http = (String) rec.get("http");
                        // One trailing slash is stripped from each HTTP origin, the same way
                        // setNewServersLists does, so stored origins share one form.
                        HttpUrls.add(http.endsWith("/") ? http.substring(0, http.length() - 1) : http);
                        WsUrls.add(ws);
                    }

                    if (LotoGameConnector.this.context != null) {
                        putStringArray("net:WsUrls", WsUrls);
                        putStringArray("net:HttpUrls", HttpUrls);
                    }

                    // Both current addresses are picked at random from the refreshed lists and
                    // stored, so a later obtainServersLists finds them.
                    LotoGameConnector.this.currentWsAddress = WsUrls.get(new Random().nextInt(WsUrls.size()));
                    LotoGameConnector.this.currentHttpAddress = HttpUrls.get(new Random().nextInt(HttpUrls.size()));
                    LotoGameConnector.this.putString("net:currentWs", LotoGameConnector.this.currentWsAddress);
                    LotoGameConnector.this.putString("net:currentHttp", LotoGameConnector.this.currentHttpAddress);

                    // Listeners get the raw list as a facade_list protocol command. The error path
                    // sends the same command carrying an error code instead.
                    handleCommandWithProtocol("facade_list", WebsocketConnector.toJson("data", output));
                    connect(currentWsAddress);
                }

                @Override
                public void processError(int error) {
                    serversListAcquiringInProgress = false;
                    handleCommandWithProtocol("facade_list", WebsocketConnector.toJson("error", error));

                    // The dialog appears only when there is no internet or on exactly the tenth
                    // attempt. Other failures only produce the facade_list error event.
                    if (!NetworkUtil.hasInternet(context) || serversListAcquiringTryesCount == 10) {
                        handleObjectCommand("infoDialog", R.string.check_inet_connection);
                    }
                }
            });
        } else {
            // Everything is already known, so it connects directly.
            serversListAcquiringInProgress = false;
            connect(currentWsAddress);
        }
    }

    /**
     * Reads the default shared preferences through the context field, so context must already be
     * set; obtainServersLists sets it to the application instance.
     */
    public String getString(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stored as a string set, so duplicates collapse and order is lost. getStringArray later
     * returns the entries in the set's iteration order.
     */
    private void putStringArray(String key, ArrayList<String> value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> set = new HashSet<String>();
        for (String s : value) {
            set.add(s);
        }
        editor.putStringSet(key, set);
        editor.apply();

    }

    /**
     * Returns an empty list when the key has never been written, which makes obtainServersLists
     * fetch the lists.
     */
    private ArrayList<String> getStringArray(final String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = new HashSet<String>();
        Set<String> res = settings.getStringSet(key, set);

        ArrayList<String> rest = new ArrayList<String>();
        for (String s : res) {
            rest.add(s);
        }
        return rest;
    }

    public void handleToastCommand(String str) {
        handleObjectCommand("toast", str);
    }

    public void handleToastCommand(int stringResourceId) {
        handleObjectCommand("toast", stringResourceId);
    }


    public boolean isAuth() {
        return isAuth;
    }

    /**
     * Shows one queued barrel at once, then ticks every period/20 ms and shows the next barrel
     * every 20 ticks, so barrels appear about every period ms. Example: a speed of 6000 gives a
     * 300 ms tick and a barrel every 6000 ms, and a +2 nudge from onnumber brings the next one 600
     * ms early. Any earlier schedule is cancelled first, and no barrel drops while the socket is
     * down.
     */
    public void sheduleBarrelsDropOutTimer(long delay, long period) {
        if (barrelsDropOutTimerWrapper == null) {
            barrelsDropOutTimerWrapper = new TimerHelper();
        } else {
            barrelsDropOutTimerWrapper.cancel();
        }
        ticksCountSinceLastTurn = 0;
        if (gameBean.allBarrels.size() > 0) {
            onBarrelFromServer(gameBean.allBarrels.remove(0));
        }
        barrelsDropOutTimerWrapper.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ++ticksCountSinceLastTurn;
                // Catching here keeps a failure inside the tick from escaping the timer thread;
                // the barrel timer is stopped instead.
                try {
                    if (isConnected()) {
                        if (ticksCountSinceLastTurn >= 20) {
                            ticksCountSinceLastTurn = 0;
                            Integer nextBarrel = gameBean.allBarrels.remove(0);
                            onBarrelFromServer(nextBarrel);
                        }
                    }
                } catch (Exception ex) {
                    // e.g. no barrels left to drop
                    tryStopBarrelsDropOutTimer();
                }
            }
        }, delay, period / 20);
    }

    /**
     * Records the game id in gameBean first. It then sends room_join on the current socket, or,
     * when the server requires reconnecting for invites and the game lives at another websocket
     * address, switches to that address through manualReconnect without sending room_join here.
     */
    public void connectToGame(String gameServer, long gameId) {
        Log.i(LOG, "connecting to game " + gameServer + " " + currentWsAddress + " " + gameServer.equals(currentWsAddress));
        gameBean.setCurrentGameId(gameId);
        currentGameServerId = gameServer;
        if (shouldReconnectOnGameInvites) {

            if (gameServer.equals(currentWsAddress)) {
                sendRoomJoinCommand(gameId, 0);
            } else {
                manualReconnect(gameServer);

            }

        } else {
            sendRoomJoinCommand(gameId, 0);
        }


    }

    public void sendChatComplaint(long id, Integer time) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_complaint");
        js.put("user", id);
        js.put("time", time);
        send(js);
    }

    public void sendAvatarUpdateCommand(String imageData) {
        JSONObject js = new JSONObject();
        js.put("cmd", "avatar_upd");
        js.put("data", imageData);
        send(js);
    }

    public void askChatMessages(String lang) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_load");
        js.put("lang", lang);
        send(js);
    }

    public void sendGameAction(int num) {
        JSONObject js = new JSONObject();
        js.put("cmd", "game_action");
        js.put("code", num);
        send(js);
    }

    /**
     * A server-requested move. With no url the current address is dropped and another from the
     * list is tried; otherwise the given url becomes the reconnect target.
     */
    public void onredirect(JSONObject js) {
        String url = (String) js.get("url");
        if (url == null) {
            connectToNextWsUrl();
        } else {
            manualReconnect(url);
        }
    }

    public void sendChatMessage(String msg, String lang) {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_msg");
        js.put("content", msg);
        js.put("lang", lang);
        js.put("v", 113);
        send(js);
    }

    public void askPublicUserProfile(long id) {
        JSONObject js = new JSONObject();
        js.put("cmd", "user_profile");
        js.put("id", id);
        send(js);
    }

    public void sendComplaint(long id, int type) {
        JSONObject js = new JSONObject();
        js.put("cmd", "complaint");
        js.put("destId", id);
        js.put("reason", type);
        send(js);
    }

    public void askSharedChatLanguages() {
        JSONObject js = new JSONObject();
        js.put("cmd", "chat_langs");
        send(js);
    }

    public boolean sendDaylyGift() {
        JSONObject js = new JSONObject();
        js.put("cmd", "bdayly_gift");
        return send(js);
    }

    public void sendGift(long id, long count, int item) {
        JSONObject js = new JSONObject();
        js.put("cmd", "send_gift");
        js.put("id", id);
        js.put("count", count);
        js.put("type", item);
        send(js);
    }

    /**
     * Server-pushed lists replace the static lists and their stored copies. The current addresses
     * are left as they are.
     */
    public void onfacade_list(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        JSONArray jhttp = (JSONArray) data.get("http");
        JSONArray jws = (JSONArray) data.get("ws");
        ArrayList<String> http = CollectionUtils.toStringList(jhttp);
        ArrayList<String> ws = CollectionUtils.toStringList(jws);
        setNewServersLists(ws, http);
    }

    /**
     * The server asks for the push token again, so the once-per-session flag is cleared before
     * resending.
     */
    public void onget_ptoken(JSONObject js) {
        pushtokenWasSendt = false;
        trySendPushToken(BeanStoreManager.getGCMToken());
    }

    /**
     * Sends only after the first authentication of this app run, only with a non-null token, and
     * at most once until onget_ptoken clears the flag. A null token leaves the flag clear, so a
     * later call can still send.
     */
    public void trySendPushToken(String token) {
        if (!pushtokenWasSendt) {
            if (wasSomedayAuth && token != null) {
                send(toJson("cmd", "ptoken", "token", token));
                pushtokenWasSendt = true;
            }
        }
    }


    /**
     * The player is added to gameBean before listeners get userJoined, so their handlers see the
     * updated player list.
     */
    public void onuser_joined(JSONObject js) {
        JSONObject profile = (JSONObject) js.get("profile");
        long uid = (long) profile.get("id");
        final PlayerInfo userInfo = new PlayerInfo(profile);
        gameBean.setPlayerData(userInfo);
        handleObjectCommand("userJoined", userInfo);
    }

    public void onroom_open(JSONObject js) {
        handleToastCommand(R.string.private_room_opened);
    }

    public void onneed_update(JSONObject js) {
        handleObjectCommand("updateDialog", null);
    }

    /**
     * For a shared room, the client rejoins the game it still holds an id for, or clears game
     * state when there is none, and the gameId crash-report field is removed. For any other room,
     * the id from the reply becomes current and is added to crash reports, and invites queued by
     * sendGameCreate are sent.
     */
    public void onroom_join_ok(JSONObject js) {
        long state = (long) js.get("state");
        if ("shared".equals(js.get("type"))) {
            long prevGameId = gameBean.getCurrentGameId();
            if (prevGameId > 0) {
                sendRoomJoinCommand(prevGameId, 0);
            } else {
                gameBean.clear();

            }

            ACRA.getErrorReporter().removeCustomData("gameId");
        } else {
            long gameId = (long) js.get("id");
            gameBean.shouldLoadResultsAd = false;
            gameBean.setCurrentGameId(gameId);
            ACRA.getErrorReporter().putCustomData("gameId", "" + gameId);


            if (usersWaitingInvite != null) {
                for (int q = 0; q < usersWaitingInvite.length; q++) {
                    sendInviteToGame(usersWaitingInvite[q]);
                }
                usersWaitingInvite = null;
            }
        }
    }

    /**
     * Missing or non-string text is ignored; the exception from the cast is swallowed.
     */
    public void onrt_message(JSONObject js) {
        try {
            handleToastCommand((String) js.get("text"));

        } catch (Exception ex) {

        }
    }

    /**
     * Back-dates the game start by the server's elapsed time. Example: a dt of 12000 received at
     * local time T gives a start of T-12000, and a tap at T+3000 later reports tm 15000.
     */
    public void ontsync(JSONObject js) {
        long dt = (long) js.get("dt");
        long time = System.currentTimeMillis();
        gameStartTimestamp = time - dt;
    }

    /**
     * The barrel is recorded in gameBean before listeners are notified, so handlers of the barrel
     * event already find it there.
     */
    private void onBarrelFromServer(int number) {
        gameBean.addBarrel(number);

        handleObjectCommand("barrel", number);
    }

    /**
     * When the server runs the game, each number is shown as it arrives. Otherwise each tap still
     * awaiting confirmation is resent, and the number drives the local queue. It is shown directly
     * when the queue is empty, or it starts the drop timer at the game speed if the timer is not
     * running. With the timer running, a number still in the queue means the client is behind, so
     * 2 ticks are added. A number already shown past the first position means the client is ahead,
     * so 2 ticks are taken away.
     */
    public void onnumber(JSONObject js) {
        Integer number = (int) ((long) js.get("val"));
        if (ApplicationWrapper.disableGameOnClient) {
            onBarrelFromServer(number);
        } else {
            if (gameBean.cellsAwaitingConfirmation.size() > 0) {
                for (Object value : gameBean.cellsAwaitingConfirmation.values()) {
                    send((JSONObject) value);
                }
            }

            if (gameBean.allBarrels.size() == 0) {
                onBarrelFromServer(number);
            } else {
                if (barrelsDropOutTimerWrapper != null && barrelsDropOutTimerWrapper.isScheduled()) {
                    int index = gameBean.allBarrels.indexOf(number);
                    if (index >= 0) {
                        ticksCountSinceLastTurn += 2;
                    } else {
                        index = gameBean.visibleBarrels.indexOf(number);
                        if (index > 0) {
                            ticksCountSinceLastTurn -= 2;

                        }
                    }
                } else {
                    sheduleBarrelsDropOutTimer(0, gameBean.getGameOptions().speed);
                }
            }
        }
    }

    /**
     * Cancels the barrel timer if one exists. It runs when the queue fails, when a winning row
     * arrives and when the room closes.
     */
    protected void tryStopBarrelsDropOutTimer() {
        if (barrelsDropOutTimerWrapper != null) {
            barrelsDropOutTimerWrapper.cancel();
        }
    }

    /**
     * Marks the session authenticated, clears the pending reconnect target and the join retry
     * count, stores the profile with its achievements, saves the working address and applies
     * server flags. Work tied to the first authentication of this app run happens once. Every
     * authentication requests the server lists, emits userProfile and restarts the 5 s ping timer.
     */
    public void onauth_ok(JSONObject js) {
        isAuth = true;
        reconnectAddress = null;
        twice_loginReconnectTryes = 0;
        JSONObject jProfile = (JSONObject) js.get("profile");
        UserProfile profile = ReflectionJsonMapper.toObject(UserProfile.class, jProfile);
        ArrayList<Integer> achievements = CollectionUtils.toIntegerList((JSONArray) jProfile.get("achievements"));
        profile.achievements = achievements;
        userId = profile.id;
        BeanStoreManager.putUserProfile(profile);
        putString("net:currentWs", currentWsAddress);
        // These flags are optional. An absent key leaves the earlier value, which lives in a
        // static field on ApplicationWrapper and so persists across reconnects.
        if (js.get("va") != null)
            ApplicationWrapper.versionCode = (int) ((long) js.get("va"));
        if (js.get("disableGameOnClient") != null)
            ApplicationWrapper.disableGameOnClient = (Boolean) js.get("disableGameOnClient");

        if (js.containsKey("shouldReconnectOnGameInvites"))
            this.shouldReconnectOnGameInvites = (Boolean) js.get("shouldReconnectOnGameInvites");

        onNetworkStateChanged(ProtocolState.READY);

        if (!wasSomedayAuth) {
            ACRA.getErrorReporter().putCustomData("uid", "" + userId);
            wasSomedayAuth = true;
            trySendPushToken(BeanStoreManager.getGCMToken());
            requestConversations();
        }

        JSONObject facadeListCmd = new JSONObject();
        facadeListCmd.put("cmd", "facade_list");
        send(facadeListCmd);
        Analytics.sendGAEvent("net", "authenticated");
        handleObjectCommand("userProfile", profile);

        freeAliveTimer();
        aliveTimer = new Timer();
        aliveTimer.schedule(new AliveTask(), 5000L, 5000L);
    }


    /**
     * The reply arrives as conv_list and is handled by onconv_list.
     */
    public void requestConversations() {
        send(toJson("cmd", "conv_list"));
    }

    /**
     * Replies that carry an error are ignored. For every conversation, each member other than the
     * current user becomes a Conversation under that conversation id; the user's own id comes from
     * the last auth_ok.
     */
    private void onconv_list(JSONObject js) {
        if (js.get("error") != null) {
            return;
        }
        JSONArray data = (JSONArray) js.get("data");
        for (Object obj : data) {
            JSONObject jConv = (JSONObject) obj;
            long cid = (long) jConv.get("id");
            JSONArray jUsers = (JSONArray) jConv.get("users");
            for (Object obj2 : jUsers) {
                // This local shadows the userId field, which is why the comparison uses
                // this.userId.
                long userId = (long) obj2;
                if (userId != this.userId) {
                    Log.i(LOG, "addConversation " + obj2 + " " + cid);
                    ConversationsManager.addConversation(new Conversation(cid, userId));
                }
            }
        }
    }

    /**
     * A cid of 0 means no conversation exists yet, so only the other user's id is sent.
     */
    public void requestConversationData(long cid, long uid2) {
        JSONObject jsonObj = null;
        if (cid == 0) {
            jsonObj = toJson("cmd", "conv_read", "uid2", uid2);
        } else {
            jsonObj = toJson("cmd", "conv_read", "cid", cid, "uid2", uid2);
        }

        send(jsonObj);
    }

    /**
     * The local copy is emptied first, so the conversation shows as cleared before the server
     * answers.
     */
    public void clearConversation(long cid) {
        JSONObject jsonObj = toJson("cmd", "conv_clear", "cid", cid);
        Conversation currentConv = ConversationsManager.getConversation(cid);
        currentConv.messages = new ArrayList<>();
        ConversationsManager.addConversation(currentConv);
        send(jsonObj);
    }

    public boolean trySendMessage(long cid, String content) {
        JSONObject jsonObj = toJson("cmd", "conv_write", "cid", cid, "content", content);
        return send(jsonObj);
    }

    /**
     * A partial profile update. Each key in data is written by reflection onto the stored profile,
     * which is then saved and emitted again. Receiving a profile also marks the session
     * authenticated.
     */
    public void onprofile(JSONObject js) {
        isAuth = true;
        UserProfile profile = BeanStoreManager.getUserProfile();
        JSONObject dataObj = (JSONObject) js.get("data");
        Log.i(LOG, js.toJSONString());
        for (Object key : dataObj.keySet()) {
            ReflectionJsonMapper.setField(profile, (String) key, dataObj.get(key));
        }
        BeanStoreManager.putUserProfile(profile);
        handleObjectCommand("userProfile", profile);
    }

    /**
     * Drops the stored token so it is not sent again. Any NullPointerException raised while doing
     * so is ignored.
     */
    public void onauth_error(JSONObject js) {
        isAuth = false;
        try {
            UserProfile profile = BeanStoreManager.getUserProfile();
            profile.setToken(null);
            BeanStoreManager.putUserProfile(profile);
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Replaces the state, options and local barrel queue on every status. The server's allBarrels
     * array is stored reversed, so remove(0) takes its last element first; for example [5, 17, 42]
     * becomes [42, 17, 5]. Only a started game also loads the players, the barrels already drawn
     * (also reversed) and the user's own cards, each card paired with the mask entry at the same
     * index.
     */
    public void parse_game_status(JSONObject js) {
        JSONArray cards = (JSONArray) js.get("cards");
        JSONArray mask = (JSONArray) js.get("stat");
        int gameState = (int) ((long) js.get("state"));
        gameBean.state = gameState;
        gameBean.setGameOptions(ReflectionJsonMapper.toObject(GameOptions.class, (JSONObject) js.get("options")));

        JSONArray allBarrels = (JSONArray) js.get("allBarrels");
        gameBean.allBarrels.clear();

        for (int i = allBarrels.size() - 1; i >= 0; i--) {
            gameBean.allBarrels.add((int) ((long) allBarrels.get(i)));
        }
        if (gameState == RoomState.STATE_STARTED) {
            CurrentGameBean.getInstance().setPlayerData(
                    JsonBeanFactory.playerInfosFromJSONArray(
                            (JSONArray) js.get("users")
                    )
            );

            JSONArray barrels = (JSONArray) js.get("barrels");
            ArrayList arr = new ArrayList();
            for (Object aBarrel : barrels) {
                arr.add((int) ((long) aBarrel));
            }
            Collections.reverse(arr);
            gameBean.setVisibleBarrels(arr);

            gameBean.ownCards.clear();
            for (int i = 0; i < cards.size(); i++) {
                gameBean.ownCards.add(Card.fromJSON(
                        (JSONArray) cards.get(i),
                        (JSONArray) mask.get(i)
                ));
            }
            Log.w(LOG, "own: " + gameBean.ownCards.size());
        }
    }

    /**
     * Options are read from the top level of the message, while state, privacy and users come from
     * data; privacy defaults to false when absent. Every listed player is then announced as
     * userJoined, including players already known.
     */
    public void parse_room_status(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        gameBean.state = (int) ((long) data.get("state"));
        gameBean.setGameOptions(ReflectionJsonMapper.toObject(GameOptions.class, (JSONObject) js.get("options")));

        boolean isPrivate = false;

        if (data.containsKey("private")) {
            isPrivate = (boolean) data.get("private");
        }
        gameBean.getGameOptions().isPrivate = isPrivate;
        gameBean.setPlayerData(
                JsonBeanFactory.playerInfosFromJSONArray(
                        (JSONArray) data.get("users")
                )
        );
        for (PlayerInfo player : gameBean.players) {
            handleObjectCommand("userJoined", player);
        }
    }

    /**
     * Ends the game locally. It builds the results from the server's deltas and fills barrelsLeft
     * from the server or from the local queue, and only then calls gameBean.clear(). When the app
     * is in the background, a notification opens GameResultsActivity; gameEnd is emitted in either
     * case.
     */
    private void parse_room_close(JSONObject js) {
        gameBean.setCurrentGameId(0);
        gameBean.gameResults.clear();
        JSONArray results = (JSONArray) js.get("data");
        for (Object res : results) {
            JSONObject jres = (JSONObject) res;
            long id = (long) jres.get("id");
            long delta = (long) jres.get("delta1");
            gameBean.gameResults.add(new GameResultsBean(id,
                    (String) jres.get("name"),
                    (String) jres.get("avatar"),
                    0, delta));
        }

        if (ApplicationWrapper.disableGameOnClient) {
            JSONArray jBarrelsLeft = (JSONArray) js.get("barrelsLeft");
            for (int b = 0; b < jBarrelsLeft.size(); b++) {
                gameBean.barrelsLeft.add((int) ((long) jBarrelsLeft.get(b)));
            }
        } else {
            for (int i = 0; i < gameBean.allBarrels.size(); i++) {
                gameBean.barrelsLeft.add(gameBean.allBarrels.get(i));
            }
        }
        gameBean.clear();
        tryStopBarrelsDropOutTimer();

        ApplicationWrapper applicationWrapper = ApplicationWrapper.getInstance();

        if (!ForegroundCheck.isInForeground(applicationWrapper)) {
            Intent intent = new Intent(applicationWrapper, GameResultsActivity.class);
            PendingIntent launchIntent = PendingIntent.getActivity(applicationWrapper, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            applicationWrapper.sendNotificationFromResources(
                    R.string.results_screen_header,
                    R.string.game_end_notif_content,
                    launchIntent);
        }
        handleObjectCommand("gameEnd", null);
    }


    /**
     * Any positive delay waits a fixed 2000 ms on a new Timer and then reads the game id from
     * gameBean when the task runs. A delay of zero sends the join at once with the given id.
     */
    protected void sendRoomJoinCommand(final long gameId, int delay) {
        if (delay > 0) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    __sendRoomJoin(gameBean.getCurrentGameId());
                }
            }, 2000);
        } else {
            __sendRoomJoin(gameId);
        }


    }

    private void __sendRoomJoin(final long gameId) {
        JSONObject json = new JSONObject();
        json.put("cmd", "room_join");
        json.put("id", gameId);
        send(json);
    }

    /**
     * Stores the target both as reconnectAddress and as net:currentWs. On a live socket it only
     * closes it, and onDisconnected then moves to the target if the session was authenticated.
     * Without a socket it connects to the target directly.
     */
    public void manualReconnect(String url) {
        reconnectAddress = url;
        putString("net:currentWs", reconnectAddress);
        boolean connected = isConnected();
        Log.i(LOG, "manualReconnect " + url + " connected=" + connected);
        if (connected) {
            close();
        } else {
            currentWsAddress = reconnectAddress;
            connect(reconnectAddress);
        }
    }

    public void onconfig(JSONObject js) {
    }

    /**
     * When not connected, it connects instead and returns; onConnected then calls auth with the
     * stored token. It also returns on a null token or an already authenticated session. The
     * request carries the app version, the local time with its UTC offset, the token, a device id
     * and the language.
     */
    public void auth(String userAuthToken) {
        if (!isConnected()) {
            connect();
            return;
        }
        if (userAuthToken == null) {
            return;
        }
        if (isAuth) {
            return;
        }
        JSONObject js = new JSONObject();
        js.put("cmd", "auth");
        js.put("strategy", "token");

        js.put("v", Version.code());
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String formattedDate = df.format(c.getTime());
        js.put("dt", formattedDate);
        JSONObject data = new JSONObject();

        data.put("token", userAuthToken);
        data.put("deviceID", Version.get());

        data.put("lang", BeanStoreManager.getLanguage());

        js.put("data", data);
        Log.w(LOG, "auth v=" + Version.code() + " dt=" + formattedDate);
        send(js);
    }

    public void sendNameUpdateCommand(String name) {
        JSONObject js = new JSONObject();
        js.put("cmd", "profile_upd");
        js.put("name", name);
        send(js);
    }

    /**
     * Local game state is cleared before the exit command is sent, so it is reset whether or not
     * the send gets through.
     */
    public void sendGameExitCommand() {
        JSONObject js = new JSONObject();
        gameBean.setCurrentGameId(0);
        gameBean.clear();
        js.put("cmd", "exit");
        send(js);
    }

    public void sendInviteToGame(BaseUserProfile user) {
        JSONObject js = new JSONObject();
        js.put("cmd", "invite");
        js.put("user", user.id);
        js.put("userName", user.name);
        js.put("userAvatar", user.avatar);
        send(js);
    }

    public void performUsersSearch(String searchString) {
        JSONObject js = new JSONObject();
        js.put("cmd", "search_user");
        js.put("data", searchString);
        send(js);
    }

    public void sendGetCards() {
        JSONObject js = new JSONObject();
        js.put("cmd", "get_status");
        send(js);
    }

    public void sendFriendRequestConfirm(long friendId) {
        JSONObject js = new JSONObject();
        js.put("data", friendId);
        js.put("cmd", "friend_confirm");
        send(js);
    }

    /**
     * Invitees are held in usersWaitingInvite and sent once room_join_ok confirms the room. A null
     * array keeps any earlier pending list.
     */
    public void sendGameCreate(int speed, boolean winnerTakesAll, long bet, boolean shortType, boolean isPrivate, int playersCount, BaseUserProfile[] usersToInvite) {
        JSONObject js = new JSONObject();
        js.put("cmd", "room_choose");

        JSONObject jsOptions = new JSONObject();
        jsOptions.put("speed", speed);
        jsOptions.put("winner_take_all", !winnerTakesAll);
        jsOptions.put("bet", bet);
        jsOptions.put("short", shortType);
        jsOptions.put("private", isPrivate);
        jsOptions.put("users", playersCount);

        if (usersToInvite != null) {
            usersWaitingInvite = usersToInvite;
        }
        js.put("options", jsOptions);
        send(js);
    }

    public void sendUsingFeatureCommand(int code) {
        JSONObject js = new JSONObject();
        js.put("cmd", "use_feature");
        js.put("type", code);
        send(js);
    }

    /**
     * Sends a mark with its time since game start and keeps the message, keyed by position and
     * value, until mark_cell confirms it; onnumber resends every kept message. Key example: card
     * 1, row 2, cell 3, value 45 gives 10000+2000+300+45 = 12345, and onmark_cell must build the
     * key the same way. Once more than 5 entries are kept, all of them are dropped before the new
     * one is added, so at most 6 are kept.
     */
    public void sendTapCommand(int card, int row, int cell, int val, boolean isRow) {
        JSONObject js = new JSONObject();

        JSONObject pos = new JSONObject();
        pos.put("card", card);
        pos.put("row", row);
        pos.put("cell", cell);

        js.put("val", val);
        long currentTime = System.currentTimeMillis();
        js.put("tm", currentTime - gameStartTimestamp);
        js.put("pos", pos);
        if (isRow) {
            js.put("miss", true);
        }
        js.put("cmd", "mark");
        send(js);

        long key = card * 10000 + row * 1000 + cell * 100 + val;
        if (gameBean.cellsAwaitingConfirmation.size() > 5) {
            gameBean.cellsAwaitingConfirmation.clear();
        }
        gameBean.cellsAwaitingConfirmation.put(key, js);
    }

    public boolean sendAdSeenCommand(int type) {
        Log.i(LOG, "sendAdSeenCommand " + type);
        JSONObject js = new JSONObject();
        js.put("type", type);
        js.put("cmd", "bad_seen");
        return send(js);
    }

    /**
     * Trims one trailing slash from each HTTP origin in the caller's own list, then stores both
     * lists and makes them the shared lists. The current addresses are not changed.
     */
    public void setNewServersLists(ArrayList<String> withWs, ArrayList<String> withHTTP) {
        for (int i = 0; i < withHTTP.size(); i++) {
            String http = withHTTP.get(i);
            if (http.endsWith("/")) {
                withHTTP.set(i, http.substring(0, http.length() - 1));
            }
        }
        putStringArray("net:WsUrls", withWs);
        putStringArray("net:HttpUrls", withHTTP);
        WsUrls = withWs;
        HttpUrls = withHTTP;
    }

    /**
     * Routes server commands by cmd and refreshes the silence clock for any message that has one.
     * Commands whose case returns (auth_needed, number, mark_cell, using_feature) skip the base
     * class handler; all others reach super.handleCommandWithProtocol after local handling.
     */
    @Override
    protected void handleCommandWithProtocol(JSONObject js) {
        Object object = js.get("cmd");
        if (object == null) {
            return;
        }
        lastMsgTimestamp = System.currentTimeMillis();
        String cmd = (String) object;
        switch (cmd) {
            case "auth_ok":
                onauth_ok(js);
                break;
            case "facade_list":
                onfacade_list(js);
                break;
            case "get_ptoken":
                onget_ptoken(js);
                break;
            case "profile":
                onprofile(js);
                break;
            // Closing makes onDisconnected reconnect, and onConnected then authenticates again
            // with the stored token.
            case "auth_needed":
                close();
                return;
            case "number":
                onnumber(js);
                return;
            case "mark_cell":
                onmark_cell(js);
                return;
            case "using_feature":
                onusing_feature(js);
                return;
            case "room_join_ok":
                onroom_join_ok(js);
                break;
            case "join_error":
                onroom_join_error(js);
                break;
            case "game_status":
                parse_game_status(js);
                break;
            case "room_status":
                parse_room_status(js);
                break;
            case "user_joined":
                onuser_joined(js);
                break;
            case "user_exited":
                onuser_exited(js);
                break;
            case "row_full":
                onrow_full(js);
                break;
            case "row_part":
                onrow_part(js);
                break;
            case "room_open":
                onroom_open(js);
                break;
            case "ad_load":
                gameBean.shouldLoadResultsAd = true;
                break;
            case "room_close":
                parse_room_close(js);
                break;
            // Records the check flag and credits 10 to currency2 in the stored profile.
            case "partner_app_installed": {
                BeanStoreManager.setValue("checkforinstall_uno", true);
                UserProfile profile = BeanStoreManager.getUserProfile();
                profile.currency2 = profile.currency2 + 10L;
                BeanStoreManager.putUserProfile(profile);
                break;
            }
            case "achievements":
                onachievements(js);
                break;
            case "auth_error":
                onauth_error(js);
                break;
            case "error":
                break;
            case "conv_write":
                onconv_write(js);
                break;
            case "conv_list":
                onconv_list(js);
                break;
            // With an err key the user only sees a toast. Otherwise listeners are told and the
            // socket is closed.
            case "delete_account":
                if (js.containsKey("err")) {
                    handleToastCommand(R.string.error_while_deleting_account);
                    break;
                }
                handleObjectCommand("delete_account", null);
                close();
                break;
            default:
                break;
        }
        super.handleCommandWithProtocol(js);
    }

    /**
     * Only achievements not yet in the stored profile are added and reported, so a repeated list
     * emits nothing.
     */
    private void onachievements(JSONObject js) {
        JSONArray items = (JSONArray) js.get("items");
        ArrayList<Integer> acquired = CollectionUtils.toIntegerList(items);
        UserProfile profile = BeanStoreManager.getUserProfile();
        ArrayList<Integer> newAchievements = new ArrayList<>();
        for (Integer achievement : acquired) {
            if (!profile.achievements.contains(achievement)) {
                profile.achievements.add(achievement);
                newAchievements.add(achievement);
            }
        }
        if (newAchievements.size() > 0) {
            handleObjectCommand("Achievement", newAchievements);
        }
    }

    private void onuser_exited(JSONObject js) {
        Long uid = (Long) js.get("id");
        PlayerInfo playerInfo;
        // in a running game the player stays in the list, only marked as exited
        if (gameBean.state == RoomState.STATE_STARTED) {
            playerInfo = gameBean.getPlayerInfo(uid);
        } else {
            playerInfo = gameBean.removePlayerData(uid);
        }
        // An unknown id yields no player and no userExited event.
        if (playerInfo != null) {
            playerInfo.state = PlayerInfo.STATE_EXITED;
            handleObjectCommand("userExited", playerInfo);
        }
    }

    /**
     * twice_login retries the join after a fixed wait, up to 5 times until the next auth_ok.
     * no_room also clears game state and then, like any other code, drops the game id.
     */
    private void onroom_join_error(JSONObject js) {
        switch ((String) js.get("code")) {
            case "twice_login":
                if (twice_loginReconnectTryes < 5) {
                    sendRoomJoinCommand(gameBean.getCurrentGameId(), 3000);
                    twice_loginReconnectTryes++;
                }
                break;
            case "no_room":
                gameBean.clear();
                // fall through
            default:
                gameBean.setCurrentGameId(0);
                break;
        }
    }

    /**
     * Active features are kept in gameBean.features: a true status adds the type and a false one
     * removes it. Listeners get a UsingFeature event either way.
     */
    private void onusing_feature(JSONObject js) {
        boolean status = (Boolean) js.get("status");
        int type = (int) ((long) js.get("type"));
        if (status) {
            gameBean.features.put(type, status);
        } else {
            gameBean.features.remove(Integer.valueOf(type));
        }
        handleObjectCommand("UsingFeature", new UsingFeature(type, status));
    }

    /**
     * Confirms a tap. It removes the pending message stored under the key sendTapCommand built and
     * passes the server's cell state to gameBean.
     */
    private void onmark_cell(JSONObject js) {
        JSONObject pos = (JSONObject) js.get("pos");
        int card = (int) ((long) pos.get("card"));
        int row = (int) ((long) pos.get("row"));
        int cell = (int) ((long) pos.get("cell"));
        int val = (int) ((long) js.get("val"));
        int cellState = (int) ((long) js.get("state"));
        long key = card * 10000 + row * 1000 + cell * 100 + val;
        if (gameBean.cellsAwaitingConfirmation.containsKey(key)) {
            gameBean.cellsAwaitingConfirmation.remove(Long.valueOf(key));
        }
        gameBean.onCellStateUpdated(card, row, cell, val, cellState);
    }

    /**
     * When the client runs the game, reaching the winning row count stops the barrel timer: 1 row
     * in short mode, 3 otherwise. An unknown player gets no rowFull event.
     */
    private void onrow_full(JSONObject js) {
        UserCollectedRow event = new UserCollectedRow((Long) js.get("user"),
                (int) ((long) js.get("val")));
        if (!ApplicationWrapper.disableGameOnClient) {
            boolean isGameShort = "short".equals(gameBean.getGameOptions().mode);
            // the game is over once the last row needed to win is collected
            if (isGameShort && event.val == 1 || !isGameShort && event.val == 3) {
                tryStopBarrelsDropOutTimer();
            }
        }
        PlayerInfo playerInfo = gameBean.getPlayerInfo(event.user);
        if (playerInfo != null) {
            playerInfo.setRowsFull(event.val);
            handleObjectCommand("rowFull", event);
        }
    }

    /**
     * Emits rowPart only when a known player's partial row count actually changes.
     */
    private void onrow_part(JSONObject js) {
        UserCollectedRow event = new UserCollectedRow((Long) js.get("user"),
                (int) ((long) js.get("val")));
        PlayerInfo playerInfo = gameBean.getPlayerInfo(event.user);
        if (playerInfo != null && playerInfo.getRowsPartial() != event.val) {
            playerInfo.setRowsPartial(event.val);
            handleObjectCommand("rowPart", event);
        }
    }

    /**
     * On success the server echoes the stored message, which is added to local storage.
     */
    private void onconv_write(JSONObject js) {
        if (js.get("error") != null) {
            handleToastCommand(R.string.an_error_occured_try_again);
        } else {
            JSONObject data = (JSONObject) js.get("data");
            ConversationMessage message = ReflectionJsonMapper.toObject(ConversationMessage.class, data);
            ConversationsManager.addMessage(message);
        }
    }

    public String getServerHttpOrigin() {
        // A screen may ask before the first connect has read the stored server lists.
        if (currentHttpAddress == null) {
            obtainServersLists();
        }
        return currentHttpAddress;
    }

    /**
     * Drops the failing HTTP origin and picks a random remaining one. With none left, it refetches
     * until 10 fetches have been started, then shows an info dialog instead.
     */
    public void gotoNextHttpServerOrigin() {
        HttpUrls.remove(currentHttpAddress);
        int sz = HttpUrls.size();
        if (sz == 0) {
            if (serversListAcquiringTryesCount < 10) {
                obtainServersLists();
            } else {
                handleObjectCommand("infoDialog", R.string.cannot_get_servers_list);
            }
        } else {
            currentHttpAddress = HttpUrls.get(new Random().nextInt(HttpUrls.size()));
            putString("net:currentHttp", currentHttpAddress);
        }
    }

    public boolean wasSomedayAuth() {
        return wasSomedayAuth;
    }

    /**
     * Closes the connection when nothing was received for 3 minutes, otherwise pings the server.
     */
    protected class AliveTask extends TimerTask {
        /**
         * Example: a last message 200000 ms ago is older than the 180000 ms limit. The connector
         * then stops reconnecting and closes, and onDisconnected reports DISCONNECTED_TIMEOUT.
         * Otherwise a ping is sent.
         */
        @Override
        public void run() {
            LotoGameConnector connector = LotoGameConnector.this;
            if (connector.lastMsgTimestamp < System.currentTimeMillis() - 180000L) {
                connector.needReconnect = false;
                connector.close();
            } else {
                connector.send(connector.pingCommand);
            }
        }
    }

}
