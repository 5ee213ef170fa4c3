package net.garrobex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one socket connection, matches replies to requests by the "__" id, and posts handlers to
 * the main looper.
 */
public class RequestBuilder {

    protected String tag = this.getClass().getSimpleName();

    private v4.a_2 socket;
    protected HashMap commandHandlers = new HashMap();
    protected HashMap eventConsumers = new HashMap();
    private w4.b_2 parser = new w4.b_2();


    /**
     * Static, so ids are unique across all instances; the first id sent is 1.
     */
    private static Long requestCounter = 0L;
    /**
     * Maps request id to callback; an entry leaves on its reply, or is failed with 500 when the
     * socket resets.
     */
    private Map<Long, ResponseCallback> pendingCallbacks = new HashMap<>();
    private boolean isConnecting = false;
    protected boolean isAuthenticatedFlag = false;
    protected StateCallback listener;
    public ApiError state = ApiError.NO_INET;

    /**
     * Connection hooks, command handlers and event consumers are all posted here, so they run on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected long lastMessageTime;
    protected long lastReceiveTime;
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
     * Every waiting request gets onError(500); removing through the iterator avoids
     * ConcurrentModificationException.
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
     * No reply can arrive on a dropped socket, so all outstanding requests are failed.
     */
    private void resetSocket() {
        socket = null;
        failPendingCallbacks();
    }



    protected void onFailure(Exception e) {
    }

    /**
     * Закрывает соединение.
     */
    public void close() {
        Log.i(tag, "closing");
        // Pending callbacks are kept; clearing the reference lets a later connect build a new
        // socket.
        if (socket != null) {
            socket.C();
            socket = null;
        }
    }


    protected void onConnected() {

    }

    protected void onDisconnected() {

    }

    /**
     * Subclass hook first, then the state listener.
     */
    class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            onConnected();

            StateCallback listener = RequestBuilder.this.listener;
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    /**
     * Only the subclass hook runs; the state listener hears nothing here.
     */
    class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            onDisconnected();
        }
    }


    /**
     * Returns true once an attempt starts, and false for a null or malformed uri or when a socket
     * exists, is open or is connecting.
     */
    protected boolean connect(final String uri) {
        Log.e(tag, "WebsocketConnector.connect() called");
        if (uri == null) {
            Log.e(tag, "WebsocketConnector.connect() connectionUri is null");
            return false;
        }
        Log.e(tag, "WebsocketConnector.connect() isConnected()=" + isConnected() + " (ws==null)=" + (socket == null) +
                " isConnecting=" + isConnecting);
        if (isConnected() || socket != null || isConnecting) {
            return false;
        }

        Log.w("WebsocketConnector", "connect " + uri);

        try {
            if (socket != null) {
                socket.C();
                socket = null;
            }
            // Set before the socket is built, so a second connect is refused until the Q, K or N
            // override clears it.
            isConnecting = true;
            socket = new v4.a_2(new URI(uri), parser) {
                @Override
                public void Q(a5.h_2 handshakeData) {
                    Log.w(tag, "onOpen" + uri);
                    isConnecting = false;
                    handler.post(new ConnectedRunnable());
                    // An open connection stops the 10 s timeout timer.
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                }

                @Override
                public void O(String message) {
                    lastMessageTime = System.currentTimeMillis();
                    d5.c_2 msg = (d5.c_2) d5.d_2.d(message);
                    // Text that does not parse into a message, such as "pong", goes to the raw
                    // handler.
                    if (msg == null) {
                        handleRawMessage(message);
                        return;
                    }

                    Object responseId = msg.get("__");
                    if (responseId != null) {
                        Log.e(tag, "\tresponseId=" + responseId);

                        // "__" without "__t" is a reply to send; a message still carrying "__t" is
                        // dispatched by cmd like a push.
                        if (msg.get("__t") == null) {
                            ResponseCallback callback = pendingCallbacks.get(responseId);
                            if (callback != null) {
                                Log.e(tag, "\t\tcallback with responseId=" + responseId + " found");
                                // onReply runs on the calling thread, not the main handler.
                                callback.onReply(msg);
                                // Removed after the reply, so a duplicate reply for the same id
                                // finds no callback.
                                pendingCallbacks.remove(responseId);
                            } else {
                                Log.e(tag, "\t\tno callback with responseId=" + responseId);
                            }


                        } else {
                            dispatchEvent(msg);
                        }

                    } else {
                        dispatchEvent(msg);
                    }
                }

                @Override
                public void K(int code, String reason, boolean remote) {
                    isConnecting = false;
                    Log.w(tag, "onClose " + code + " " + reason + " " + remote);
                    // Resets only when no socket is open, so a late close does not tear down a
                    // newer live connection.
                    if (!isConnected()) {
                        handler.post(new DisconnectedRunnable());
                        resetSocket();
                    }
                }

                @Override
                public void b(u4.b_2 conn, z4.f_2 frame) {
                    super.b(conn, frame);
                    // Runs after the base handling; counts every frame, while lastMessageTime
                    // counts only text messages.
                    lastReceiveTime = System.currentTimeMillis();
                }

                @Override
                public void N(final Exception e) {
                    isConnecting = false;
                    Log.w(tag, "onError " + e.toString());
                    e.printStackTrace();
                    Log.i(tag, "isConnected " + isConnected() + " isAuth=" + isAuthenticated());
                    // Errors are ignored while a socket is open or the session is authenticated.
                    if (isConnected() || isAuthenticated()) {
                        Log.i(tag, "not need to close connection, since newer socket is alive");
                        return;
                    }

                    if (e instanceof SocketTimeoutException && isConnected()) {
                        return;
                    }

                    // Order: fail callbacks, report the error, then post the disconnect hook.
                    resetSocket();
                    RequestBuilder.this.onFailure(e);

                    handler.post(new DisconnectedRunnable());
                }
            };
        } catch (URISyntaxException e) {
            e.printStackTrace();

            // A malformed uri never reaches a socket; the listener hears onConnectFailed and
            // connect returns false.
            StateCallback listener = RequestBuilder.this.listener;
            if (listener != null) {
                listener.onConnectFailed();
            }

            onFailure(e);
            return false;
        }
        socket.E();

        // Cancels any earlier timer, so only one timeout runs per attempt.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = new Timer();
        // Runs on the Timer thread: after 10 000 ms without an open connection it closes and
        // reports SocketTimeoutException.
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isConnected()) {
                    Log.e(tag, "reconnectOnLongConnectionTimeoutTimer executed");
                    close();
                    RequestBuilder.this.onFailure(new SocketTimeoutException());
                }
            }
        }, 10 * 1000);

        return true;
    }



    protected void dispatchEvent(final d5.c_2 msg) {
        final String command = (String) msg.get("cmd");
        // Posts only if a handler is registered now; CommandRunnable checks again because the
        // handler may be removed before it runs.
        if (commandHandlers.get(command) != null) {
            handler.post(new RequestBuilder.CommandRunnable(command, msg));
        }
    }

    protected void dispatchCommand(final String command, final d5.c_2 msg) {
        if (commandHandlers.get(command) != null) {
            handler.post(new RequestBuilder.CommandRunnable(command, msg));
        }
    }

    class CommandRunnable implements Runnable {
        private final String command;
        private final d5.c_2 msg;

        CommandRunnable(String command, d5.c_2 msg) {
            this.command = command;
            this.msg = msg;
        }

        @Override
        public void run() {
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
            Object o = eventConsumers.get(event);
            if (o != null) {
                ((DataCallback<Object>) o).accept(data);
            }
        }
    }

    private void handleRawMessage(String command) {
        // Every raw text is dropped; "pong" just returns early.
        switch (command) {
            case "pong":
                return;
            default:
                break;
        }
    }

    public void emit(String event, Object data) {
        if (eventConsumers.get(event) != null) {
            handler.post(new RequestBuilder.EventRunnable(event, data));
        }
    }

    public boolean isAuthenticated() {
        return isAuthenticatedFlag;
    }

    public boolean isConnected() {
        if (socket != null) {
            // True only when a socket exists and its state equals OPEN.
            return u4.b_2.a_2.OPEN.equals(socket.G());
        }
        return false;
    }

    public void send(d5.c_2 msg, ResponseCallback callback) {
        // Pre-increment, so the first id is 1; the callback is stored before sending so that a
        // fast reply finds it.
        Long requestId = ++requestCounter;
        pendingCallbacks.put(requestId, callback);
        msg.put("__", requestCounter);
        // "q" marks a request; a reply is expected back with "__" but without "__t".
        msg.put("__t", "q");

        try {
            socket.R(msg.b());
        } catch (x4.h_2 e) {
            onFailure(e);
            // Only this exception type reports onError(500) to the caller; other exceptions reach
            // only onFailure.
            callback.onError(500);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(e);
        }
    }

    /**
     * No id is added, so any answer is treated as a push; returns false if sending throws.
     */
    public boolean sendWithoutCallback(d5.c_2 msg) {

        try {
            socket.R(msg.b());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(e);
        }


        return false;
    }

    public synchronized void setMessageHandler(String command, CommandHandler commandHandler) {
        // A null handler unregisters the command.
        if (commandHandler != null) {
            commandHandlers.put(command, commandHandler);
        } else {
            commandHandlers.remove(command);
        }
    }

    public synchronized void setStateListener(StateCallback listener) {
    }

    public synchronized void setEventConsumer(String event, DataCallback consumer) {
        // A null consumer unregisters the event.
        if (consumer != null) {
            eventConsumers.put(event, consumer);
        } else {
            eventConsumers.remove(event);
        }
    }

    // Builds a message from alternating keys and values.
    public static d5.c_2 mapOf(Object... keyValues) {
        d5.c_2 msg = new d5.c_2();
        // Keys sit at even indexes and values at odd ones, so mapOf("cmd", "ping", "id", 7) holds
        // two entries; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i+=2) {
            msg.put(keyValues[i], keyValues[i+1]);
        }
        return msg;
    }









}
