/*
 * Wraps a WebSocket client that sends JSON requests and routes what comes back. send(msg,
 * callback) tags each request with a counter id under "__" and "__t":"q". A reply carrying "__"
 * and no "__t" goes to its pending callback on the socket thread. Other messages go by "cmd" to a
 * CommandHandler posted on the main thread. connect must succeed before sending, and a ten-second
 * timer disconnects an attempt that hasn't opened. Closing or failing the current socket fails its
 * pending callbacks with 500.
 */
package net.garrobex;

import org.json.simple.JSONValue;
import org.json.simple.JSONObject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RequestBuilder {

    /**
     * Resolved at runtime, so subclasses log under their own class name.
     */
    protected String TAG = this.getClass().getSimpleName();

    private WebSocketClient socket;
    /**
     * Command string to CommandHandler; looked up at dispatch and again when the posted runnable
     * runs.
     */
    protected HashMap commandHandlers = new HashMap();
    /**
     * Event name to DataCallback, used by notifyListeners.
     */
    protected HashMap eventConsumers = new HashMap();
    private Draft_6455 parser = new Draft_6455();


    /**
     * Static, so ids keep rising across every instance; the first request gets 1.
     */
    private static Long requestCounter = 0L;
    /**
     * Holds an entry from send until its reply arrives or resetSocket fails it.
     */
    private Map<Long, ResponseCallback> pendingCallbacks = new HashMap<>();
    /**
     * True from the start of connect until onOpen, onClose or onError runs.
     */
    private boolean isConnecting = false;
    protected boolean authorized = false;
    protected StateCallback listener;
    public ApiError connectionState = ApiError.NO_INET;

    /**
     * Bound to the main looper, so hooks, command handlers and event consumers run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Updated on every text message.
     */
    protected long lastMessageTime;
    /**
     * Updated on every ping frame.
     */
    protected long lastReceiveTime;
    /**
     * One-shot timeout for the current connect attempt; onOpen cancels it.
     */
    protected Timer reconnectTimer;

    /*Ошибки*/
    public enum ErrorCode {
        AUTH_PROTOCOL_MISMATCH,
        format,
        RQNAC,
        REQAC,
        NEPCG,
        ENUSR
    }

    /**
     * Removing through the iterator allows deletion during the walk; each callback gets
     * onError(500) and the map ends empty.
     */
    private void failPendingCallbacks() {
        Iterator<Map.Entry<Long, ResponseCallback>> iterator = pendingCallbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ResponseCallback> next = iterator.next();
            next.getValue().onError(500);
            iterator.remove();
        }
    }

    /**
     * Drops the reference without closing the socket.
     */
    private void resetSocket() {
        socket = null;
        failPendingCallbacks();
    }



    /**
     * Hook for subclasses, called on timeout, on send failures, on socket errors and on a bad URI.
     */
    protected void onFailure(Exception e) {
    }

    /**
     * Закрывает соединение.
     */
    public void disconnect() {
        // Nulling socket first means the later onClose for this socket sees null and fails its
        // pending callbacks.
        Log.i(TAG, "closing");
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }


    /**
     * Runs on the main thread after the socket opens, before the state listener.
     */
    protected void onConnected() {

    }

    /**
     * Runs on the main thread after every close.
     */
    protected void onDisconnected() {

    }

    class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            onConnected();

            // Reads the listener when the runnable runs, not when it was posted.
            StateCallback listener = RequestBuilder.this.listener;
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            onDisconnected();
        }
    }


    /**
     * Returns true once an attempt starts, not once it opens; false for a null URI, a bad URI, or
     * an existing or pending connection.
     */
    protected boolean connect(final String uri) {
        Log.e(TAG, "WebsocketConnector.connect() called");
        if (uri == null) {
            Log.e(TAG, "WebsocketConnector.connect() connectionUri is null");
            return false;
        }
        Log.e(TAG, "WebsocketConnector.connect() isConnected()=" + isConnected() + " (ws==null)=" + (socket == null) +
                " isConnecting=" + isConnecting);
        if (isConnected() || socket != null || isConnecting) {
            return false;
        }

        Log.w("WebsocketConnector", "connect " + uri);

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            // Set before the socket is built, so a second connect is refused until onOpen, onClose
            // or onError clears it.
            isConnecting = true;
            // The overridden callbacks run on the client library's own thread.
            socket = new WebSocketClient(new URI(uri), parser) {
                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    Log.w(TAG, "onOpen" + uri);
                    isConnecting = false;
                    handler.post(new ConnectedRunnable());
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                }

                @Override
                public void onMessage(String message) {
                    lastMessageTime = System.currentTimeMillis();
                    // Text that isn't JSON, such as "pong", parses to null.
                    JSONObject msg = (JSONObject) JSONValue.parse(message);
                    if (msg == null) {
                        handleRawMessage(message);
                        return;
                    }

                    // "__" carries the request id that send assigned.
                    Object responseId = msg.get("__");
                    if (responseId != null) {
                        Log.e(TAG, "\tresponseId=" + responseId);

                        // Replies have no "__t"; a message carrying both "__" and "__t" is routed
                        // like a pushed event.
                        if (msg.get("__t") == null) {
                            // json-simple parses integers as Long, so a reply with "__":1 finds
                            // the Long key 1 from send.
                            ResponseCallback callback = pendingCallbacks.get(responseId);
                            if (callback != null) {
                                Log.e(TAG, "\t\tcallback with responseId=" + responseId + " found");
                                // onResult runs on the calling thread, not the main handler.
                                callback.onResult(msg);
                                // Removed only after onResult returns, so a callback that throws
                                // stays pending.
                                pendingCallbacks.remove(responseId);
                            } else {
                                Log.e(TAG, "\t\tno callback with responseId=" + responseId);
                            }


                        } else {
                            dispatchEvent(msg);
                        }

                    } else {
                        dispatchEvent(msg);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    isConnecting = false;
                    Log.w(TAG, "onClose " + code + " " + reason + " " + remote);
                    // Every close is reported, but only the current socket is reset, so a late
                    // close does not tear down a newer connection, open or still connecting.
                    handler.post(new DisconnectedRunnable());
                    if (socket == null || socket == this) {
                        resetSocket();
                    }
                }

                @Override
                public void onWebsocketPing(WebSocket conn, Framedata frame) {
                    // super still answers the ping; only the receive time is added.
                    super.onWebsocketPing(conn, frame);
                    lastReceiveTime = System.currentTimeMillis();
                }

                @Override
                public void onError(final Exception e) {
                    isConnecting = false;
                    Log.w(TAG, "onError " + e.toString());
                    e.printStackTrace();
                    Log.i(TAG, "isConnected " + isConnected() + " isAuth=" + isAuthenticated());
                    // Skips teardown while the socket is open or the session is authorized, so
                    // pending callbacks stay.
                    if (isConnected() || isAuthenticated()) {
                        Log.i(TAG, "not need to close connection, since newer socket is alive");
                        return;
                    }

                    if (e instanceof SocketTimeoutException && isConnected()) {
                        return;
                    }

                    // Fail callbacks, then report the error; the close that follows posts the
                    // disconnect hook.
                    resetSocket();
                    RequestBuilder.this.onFailure(e);
                }
            };
        } catch (URISyntaxException e) {
            e.printStackTrace();

            // Copied locally so the check and the call see the same listener.
            StateCallback listener = RequestBuilder.this.listener;
            if (listener != null) {
                listener.onConnectFailed();
            }

            onFailure(e);
            return false;
        }

        // Cancels any earlier timer, so only one timeout runs per attempt. It is set before the
        // socket connects, as onOpen, on the socket's thread, cancels it.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // 10 * 1000 = 10000 ms, after which an unopened attempt is closed and reported as a
        // SocketTimeoutException.
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread.
                if (!isConnected()) {
                    Log.e(TAG, "reconnectOnLongConnectionTimeoutTimer executed");
                    disconnect();
                    RequestBuilder.this.onFailure(new SocketTimeoutException());
                }
            }
        }, 10 * 1000);
        // Returns at once; the handshake runs on the client's thread and ends in onOpen or
        // onError.
        socket.connect();

        return true;
    }



    /**
     * A message whose "cmd" has no registered handler is dropped here.
     */
    protected void dispatchEvent(final JSONObject msg) {
        final String command = (String) msg.get("cmd");
        if (commandHandlers.get(command) != null) {
            handler.post(new RequestBuilder.CommandRunnable(command, msg));
        }
    }

    /**
     * Same routing as dispatchEvent, for a command name chosen by the caller.
     */
    protected void notifyResponse(final String command, final JSONObject msg) {
        if (commandHandlers.get(command) != null) {
            handler.post(new RequestBuilder.CommandRunnable(command, msg));
        }
    }

    class CommandRunnable implements Runnable {
        private final String command;
        private final JSONObject msg;

        CommandRunnable(String command, JSONObject msg) {
            this.command = command;
            this.msg = msg;
        }

        @Override
        public void run() {
            // Checked again because the handler may have been removed after the runnable was
            // posted.
            if (commandHandlers.get(command) != null) {
                ((CommandHandler) commandHandlers.get(command)).handle(msg);
            }
        }
    }

    class EventRunnable implements Runnable {
        private final String event;
        private final Object data;

        public EventRunnable(String event, Object data) {
            this.event = event;
            this.data = data;
        }

        @Override
        public void run() {
            // Cast without a check; the consumer gets whatever object was passed to
            // notifyListeners.
            Object o = eventConsumers.get(event);
            if (o != null) {
                ((DataCallback<Object>) o).onData(data);
            }
        }
    }

    /**
     * Every raw text message, "pong" included, is ignored.
     */
    private void handleRawMessage(String command) {
        switch (command) {
            case "pong":
                return;
            default:
                break;
        }
    }

    /**
     * Posts only if a consumer is registered now; the runnable looks the consumer up again when it
     * runs.
     */
    public void notifyListeners(String event, Object data) {
        if (eventConsumers.get(event) != null) {
            handler.post(new RequestBuilder.EventRunnable(event, data));
        }
    }

    public boolean isAuthenticated() {
        return authorized;
    }

    /**
     * True only while the current socket reports OPEN.
     */
    public boolean isConnected() {
        if (socket != null) {
            return WebSocket.READYSTATE.OPEN.equals(socket.getReadyState());
        }
        return false;
    }

    public void send(JSONObject msg, ResponseCallback callback) {
        // The callback is stored before sending, so a fast reply can find it.
        Long requestId = ++requestCounter;
        pendingCallbacks.put(requestId, callback);
        msg.put("__", requestCounter);
        // Marks the message as a request; replies arrive without "__t".
        msg.put("__t", "q");

        try {
            socket.send(msg.toJSONString());
        } catch (WebsocketNotConnectedException e) {
            onFailure(e);
            // The caller hears onError(500) whatever stopped the send, a closed socket or none.
            callback.onError(500);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(e);
            callback.onError(500);
        }
    }

    /**
     * Returns false on any send failure, a missing socket included, after reporting it to
     * onFailure.
     */
    public boolean send(JSONObject msg) {

        try {
            socket.send(msg.toJSONString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(e);
        }


        return false;
    }

    /**
     * A null handler unregisters the command.
     */
    public synchronized void setMessageHandler(String command, CommandHandler commandHandler) {
        if (commandHandler != null) {
            commandHandlers.put(command, commandHandler);
        } else {
            commandHandlers.remove(command);
        }
    }

    public synchronized void setStateListener(StateCallback listener) {
        this.listener = listener;
    }

    /**
     * A null consumer unregisters the event.
     */
    public synchronized void setEventConsumer(String event, DataCallback consumer) {
        if (consumer != null) {
            eventConsumers.put(event, consumer);
        } else {
            eventConsumers.remove(event);
        }
    }

    // Builds a message from alternating keys and values.
    public static JSONObject buildMap(Object... keyValues) {
        JSONObject msg = new JSONObject();
        // Keys sit at even indexes and values at odd ones, so buildMap("cmd", "ping", "id", 7) holds
        // two entries; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i+=2) {
            msg.put(keyValues[i], keyValues[i+1]);
        }
        return msg;
    }









}
