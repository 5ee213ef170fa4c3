/*
 * Keeps one WebSocket connection to the game server open and routes traffic between it and a
 * Protocol object. reconnect picks the target URI (the redirect, the current server, or the next
 * server after every third failed try) and builds a client whose callbacks feed Protocol and
 * schedule another reconnect after 3 seconds on close or error. Incoming JSON that carries a
 * request id "__" but no "__t" completes the callback registered by the two-argument send. Any
 * other JSON goes by reflection to a Protocol method named "on" plus its cmd. send relies on the
 * client that reconnect creates.
 */
package com.lorlemex.loto.net.websocket;

import android.util.Log;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.net.websocket.commands.WebsocketCommand;
import util.TimerHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * «фасад» (шлюз для доступа к системе Loto через вебсокеты)
 */
public class WebsocketEventRouter {

    /**
     * Request ids for callback sends. The counter is static, so ids stay distinct across all
     * router instances in the process and only grow.
     */
    private static Long __reqIdCounter = 0L;
    private String TAG = getClass().getSimpleName();
    private Draft_17 draft = new Draft_17();
    private WebSocketClient ws;
    private boolean isConnected = false;
    private String connectionUri, redirectUri;
    /**
     * Delay in milliseconds between a close or error and the next reconnect attempt.
     */
    private int reconnectInterval = 3000;
    private Protocol protocol;
    private long lastRecvCmdTimestamp = 0;
    private long lastSendCmdTimestamp = 0;
    private TimerHelper reconnectTimer = new TimerHelper();
    /**
     * Counts closes since startListening. reconnect uses it to switch servers on every third
     * failure, and only onClose increments it.
     */
    private int connectTryesCount = 0;
    /**
     * Class searched by handleCommandWithProtocol for on<cmd> handlers. getDeclaredMethod sees
     * only methods declared on exactly this class, not inherited ones.
     */
    Class<?> protocolClass = Protocol.class;
    private JSONObject pingCmd = new JSONObject();
    private final int pingInterval = 1400;
    private final int maxPingTime = 1300;
    private TimerHelper pingTimer = new TimerHelper();
    private int slowConnPingCounter = 0;

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * callback для асинхронных запросов к серверу, ставится флажок при инициализации (уникальное значение), затем запрос
     */
    private Map<Long, WebsocketCommand.AsyncResponse> callbacks = new HashMap<>();

    /**
     * Turning this off stops setupReconnectTimeout from scheduling the next attempt;
     * startListening turns it back on.
     */
    public void setNeedReconnect(boolean needReconnect) {
        Log.w(TAG, "NeedReconnect set to " + needReconnect);
        this.needReconnect = needReconnect;
    }

    private boolean needReconnect = true;

    public WebsocketEventRouter(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * Resets the try counter and re-enables reconnecting only when no connection is open, so a
     * call while connected only sets the ping command.
     */
    public void startListening() {
        if (!isConnected) {
            connectTryesCount = 0;
            needReconnect = true;
            reconnect();
        }
        pingCmd.put("cmd", "ping");
    }

    /**
     * логика переподключения в случае потери связи с сервером
     */
    public void reconnect() {
        Log.i(TAG, "redirectUri " + redirectUri + " " + connectTryesCount);
        // Example with no redirect: tries 0, 1 and 2 reuse the current server, and try 3 moves to
        // the next one and tells the protocol. Tries 4 and 5 reuse that server, and try 6 moves
        // again.
        if (redirectUri == null) {
            /// Выбираем новый ws ("циклически") через каждые три подключения.
            if ((connectTryesCount > 0) && (connectTryesCount % 3 == 0)) {
                connectionUri = ServerChooseUtil.getNextWsUri();
                protocol.onServerSwitched();
            } else {
                connectionUri = ServerChooseUtil.getCurrentWsUri();
            }
        } else {
            // With a redirect, its target is used until the count reaches a nonzero multiple of 3.
            // Then the redirect is dropped and the next server is taken.
            if ((connectTryesCount > 0) && (connectTryesCount % 3 == 0)) {
                /// Если конечный сервер ws не отвечает, сбрасываем redirect и переключаемся на следующий ws.
                redirectUri = null;
                connectionUri = ServerChooseUtil.getNextWsUri();
                protocol.onServerSwitched();
            } else {
                connectionUri = redirectUri;
            }
        }
        Log.w(TAG, "reconnect " + connectionUri);
        try {
            // No new client is built while the protocol reports itself authenticated, so in that
            // state this method only updates connectionUri.
            if (!protocol.isAuth()) {
                if (ws != null) {
                    ws.close();
                }
                ws = new WebSocketClient(new URI(connectionUri), draft) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        Log.w(TAG, "onOpen" + connectionUri);
                        protocol.onOpen();
                        // Cancels the pending reconnect task so that a successful open does not
                        // trigger another connect.
                        isConnected = true;
                        reconnectTimer.cancel();
                    }

                    @Override
                    public void onMessage(String msg) {
                        // JSONValue.parse yields null for text it cannot parse, such as a bare
                        // service word, and that text then goes to handleServiceCommand.
                        JSONObject js = (JSONObject) JSONValue.parse(msg);
                        if (js == null) {
                            handleServiceCommand(msg);
                        } else {
                            lastRecvCmdTimestamp = System.currentTimeMillis();
                            // json-simple parses integer numbers as Long, so the "__" value works
                            // directly as a key into callbacks, which the two-argument send
                            // filled.
                            Object __ = js.get("__");
                            if (__ != null) {
                                Object __t = js.get("__t");
                                // A reply to one of our requests echoes "__" without "__t", and
                                // its callback runs once and is removed. A message that also
                                // carries "__t" is handled as an ordinary command.
                                if (__t == null) {
                                    WebsocketCommand.AsyncResponse asyncResponse = callbacks.get(__);
                                    if (asyncResponse != null) {
                                        asyncResponse.processFinish(js);
                                        callbacks.remove(__);
                                    }
                                } else {
                                    handleCommandWithProtocol(js);
                                }
                            } else {
                                handleCommandWithProtocol(js);
                            }
                        }

                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.w(TAG, "onClose"+" connectTryesCount"+connectTryesCount);
                        pingTimer.cancel();

                        protocol.onClose();
                        // Only closes count as failed tries; onError alone does not advance server
                        // switching.
                        connectTryesCount++;
                        isConnected = false;
                        // Pending request callbacks fail with 500 because their replies can no
                        // longer arrive on this socket.
                        cleanCallbacksWithError();
                        setupReconnectTimeout();
                    }

                    @Override
                    public void onError(Exception ex) {
                        pingTimer.cancel();
                        protocol.onError(ex);
                        isConnected = false;
                        Log.w(TAG, "onError " + ex.toString());
                        cleanCallbacksWithError();
                        setupReconnectTimeout();
                        // On a refused connection, the next server URI is stored as the redirect,
                        // so the following reconnect targets it unless the try count triggers a
                        // switch.
                        if (ex instanceof ConnectException) {
                            redirectUri = ServerChooseUtil.getNextWsUri();
                        }
                        ex.printStackTrace();
                    }
                };
                ws.connect();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by name: a message with cmd "x" calls Protocol's declared method onx(JSONObject).
     * A missing method, a missing cmd (giving "onnull") or a handler exception is only printed, so
     * an unknown command is dropped without any further reaction.
     */
    private void handleCommandWithProtocol(JSONObject js) {
        try {
            String cmd = (String) js.get("cmd");
            if ("auth_ok".equals(cmd)){
            }
            Method method = protocolClass.getDeclaredMethod("on"+cmd, JSONObject.class);
            method.invoke(protocol, js);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setupPingTimer(){
        slowConnPingCounter = 0;
        pingTimer.cancel();
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long currentTimestamp = System.currentTimeMillis();
                if (((lastRecvCmdTimestamp - lastSendCmdTimestamp) <= maxPingTime) && ((currentTimestamp - lastRecvCmdTimestamp) <= (pingInterval * 2))){
                    slowConnPingCounter = 0;
                } else {
                    Log.e(TAG, "slowConnPingCounter = "+slowConnPingCounter);
                    if ((slowConnPingCounter >= 4)&&(slowConnPingCounter % 4 == 0)) {
                        protocol.onSlowConnection();
                    }
                    slowConnPingCounter++;
                }
                send(pingCmd);
            }
        }, 100, pingInterval);
    }

    /**
     * Fails every pending callback with code 500 and removes it through the iterator, which avoids
     * a ConcurrentModificationException while the map is emptied.
     */
    private void cleanCallbacksWithError() {
        Iterator<Map.Entry<Long, WebsocketCommand.AsyncResponse>> it = callbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, WebsocketCommand.AsyncResponse> entry = it.next();
            entry.getValue().processError(500);
            it.remove();
        }
    }

    /**
     * Fire-and-forget send; lastSendCmdTimestamp is set only after the client has accepted the
     * text. A not-connected client restarts listening through the application's protocol. Any
     * other failure only shows the waiting-for-connection message.
     */
    public void send(JSONObject obj) {
        try {
            ws.send(obj.toJSONString());
            lastSendCmdTimestamp = System.currentTimeMillis();
        } catch (WebsocketNotConnectedException e) {
            e.printStackTrace();
            ApplicationWrapper.getInstance().getProtocol().startListening();
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationWrapper.getInstance().showMessage(R.string.waiting_for_connection);
        }
    }

    /**
     * Registers the callback under a new id, then tags the message with "__" set to that id and
     * "__t" set to "q", and onMessage matches the reply by that id. Example: the first such call
     * sends "__":1. The object passed in is modified.
     */
    public void send(JSONObject obj, WebsocketCommand.AsyncResponse callback) {
        __reqIdCounter++;
        callbacks.put(__reqIdCounter, callback);
        obj.put("__", __reqIdCounter);
        obj.put("__t", "q");

        try {
            ws.send(obj.toJSONString());
        } catch (WebsocketNotConnectedException e) {
            e.printStackTrace();
            ApplicationWrapper.getInstance().getProtocol().startListening();
            callback.processError(500);
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationWrapper.getInstance().showMessage(R.string.waiting_for_connection);
        }
    }

    /**
     * needReconnect is cleared before closing so that the resulting close does not schedule
     * another reconnect.
     */
    public void close() {
        needReconnect = false;
        if (ws != null) {
            ws.close();
        }
    }

    private void handleServiceCommand(String msg) {
        switch (msg){
            case "pong": break;
            default:break;
        }
    }

    /**
     * Schedules one reconnect after reconnectInterval milliseconds. Both onClose and onError call
     * this, and onOpen cancels it.
     */
    private void setupReconnectTimeout() {
        if (needReconnect) {
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.w(TAG, "reconnecting after close: " + connectionUri);
                    reconnect();
                }
            }, reconnectInterval);
        }
    }

    /**
     * Reads the URI from the client itself, so it reflects the last client built. getWsUrl returns
     * the URI last chosen by reconnect, even when no client was built for it.
     */
    public String getCurrentConnectionUri() {
        return ws.getURI().toString();
    }

    public String getWsUrl() {
        return this.connectionUri;
    }
}
