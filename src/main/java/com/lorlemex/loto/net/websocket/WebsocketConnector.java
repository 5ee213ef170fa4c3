/*
 * Wraps a Java-WebSocket client that exchanges JSON text frames with a server and hands results to
 * Android UI code. connect() builds the client, whose callbacks run on the library's thread; open
 * and close are posted through uiHandler to the onConnected/onDisconnected hooks and the main
 * listener. Incoming objects with "__" and no "__t" are replies matched by request id to callbacks
 * registered by send(obj, callback); other objects are routed by "cmd" to registered JSON
 * listeners on the UI thread. When the socket closes or errors, ws is cleared and every pending
 * callback gets error 500.
 */
package com.lorlemex.loto.net.websocket;

import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WebsocketConnector {
	protected String LOG = getClass().getSimpleName();

	/**
	 * Wall-clock millis of the latest ping frame from the server; stays 0 until the first ping
	 * arrives.
	 */
	protected long lastPingFromServerTimestamp = 0;

	/**
	 * Keyed by command name (JSON listeners) and by type string (object listeners); one listener
	 * per key.
	 */
	protected HashMap mGUIListeners = new HashMap();
	protected HashMap mGUIObjectListeners = new HashMap();

	private ConnectionListener mGUIConnectionListener;
	protected ConnectionListener mMainConnectionListener;

	private WebSocketClient ws;
	private Draft_6455 draft = new Draft_6455();
	/**
	 * Static, so request ids are unique across every connector in the process; the first id issued
	 * is 1.
	 */
	private static Long __reqIdCounter = 0l;
	/**
	 * Pending requests by id; an entry leaves on its reply or when close/error fails them all.
	 */
	private Map<Long, AsyncResponse> callbacks = new HashMap<>();

	public ProtocolState state = ProtocolState.NO_INET;
	/**
	 * new Handler() binds to the looper of the constructing thread, so the connector must be
	 * created on the thread that should run the UI callbacks.
	 */
	private Handler uiHandler = new Handler();


	protected boolean connect(String connectionUri) {
		boolean result = false;
		if (connectionUri == null) return false;   // nowhere to connect to
		if (isConnected()) return false;
		// A client object that still exists, even one still opening, blocks a new connect until
		// close() or a close/error callback clears ws.
		if (ws != null) return false;

		Log.w(LOG, "connect " + connectionUri);
		try {
			if (ws != null) {
				ws.close();
				ws = null;
			}
			ws = new WebSocketClient(new URI(connectionUri), draft) {
				@Override
				public void onOpen(ServerHandshake serverHandshake) {
					Log.w(LOG, "onOpen" + connectionUri);

					// onOpen runs on the library thread, so the UI-facing hooks are posted instead
					// of called here.
					uiHandler.post(new SocketConnectedCallback());
				}

				@Override
				public void onMessage(String s) {
					// json-simple returns null for text it cannot parse, which sends the frame to
					// handleServiceCommand.
					JSONObject js = (JSONObject) JSONValue.parse(s);
					if (js != null) {
						Object __ = js.get("__");
						if (__ != null) {
							Object __t = js.get("__t");
							if (__t == null) { // reply
								// json-simple parses integers as Long, so a reply {"__":7} looks
								// up the Long 7 key stored by send(obj, callback).
								AsyncResponse asyncResponse = callbacks.get(__);
								if (asyncResponse != null) {
									asyncResponse.processFinish(js);
									callbacks.remove(__);
								}
							} else {
								// Carrying both "__" and "__t" marks a server-initiated message
								// rather than a reply, so it is routed by "cmd".
								handleCommandWithProtocol(js);
							}
						} else {
							handleCommandWithProtocol(js);
						}
					} else {
						handleServiceCommand(s);
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					Log.w(LOG, "onClose " + code + " " + reason + " " + remote);

					uiHandler.post(new SocketDisconnectedCallback());

					// Runs on the library thread after the post, so pending callbacks fail with
					// 500 here, possibly before the UI sees the disconnect.
					cleanResources();
				}

				@Override
				public void onError(Exception e) {
					// onClose follows every error and reports the disconnect once.
					Log.w(LOG, "onError " + e.toString());
					e.printStackTrace();
					WebsocketConnector.this.cleanResources();
					WebsocketConnector.this.onExceptionOnConnectionThread(e);
				}

				@Override
				public void onWebsocketPing(WebSocket conn, Framedata f) {
					super.onWebsocketPing(conn, f);
					// super keeps the library's default ping handling; this only records the time.
					lastPingFromServerTimestamp = System.currentTimeMillis();
				}
			};
		} catch (URISyntaxException e) {
			e.printStackTrace();
			if (mMainConnectionListener != null){
				// An invalid URI is reported synchronously on the caller's thread, not posted, and
				// connect returns false.
				mMainConnectionListener.onDisconnected();
			}
			onExceptionOnConnectionThread(e);
			return result;
		}

		// Starts the handshake without waiting; true only means the attempt began, and onOpen
		// reports success later.
		ws.connect();

		result = true;
		return result;
	}

	private void cleanResources() {
		ws = null;

		cleanCallbacksWithError();
	}

	public static final String ERR_NET = "net";


	// --- run on UI thread
	class SocketConnectedCallback implements Runnable {
		@Override
		public void run() {
			onConnected();
			if (mMainConnectionListener != null) {
				mMainConnectionListener.onConnected();
			}
		}
	}


	class SocketDisconnectedCallback implements Runnable {
		@Override
		public void run() {
			onDisconnected();
			if (mMainConnectionListener != null) {
				mMainConnectionListener.onDisconnected();
			}
		}
	}

	public void handleObjectCommand(String type, Object object) {
		if (mGUIObjectListeners.get(type) != null) {
			// Posts only when a listener exists now; ObjectUICallback looks it up again because it
			// may be removed before the post runs.
			uiHandler.post(new ObjectUICallback(type, object));
		}
	}


	class ObjectUICallback implements Runnable {
		private final String type;
		private final Object object;

		public ObjectUICallback(String type, Object object) {
			this.type = type;
			this.object = object;
		}

		@Override
		public void run() {
			Object listener = mGUIObjectListeners.get(type);
			if ( listener != null ) {
				((ObjectCommandListener)listener).onCommand(object);
			}
		}
	}

	protected void handleCommandWithProtocol(JSONObject js) {
		String cmd = (String) js.get("cmd");
		// A message without "cmd" looks up the null key, so it reaches no listener unless one was
		// registered under null.
		if ( mGUIListeners.get(cmd) != null ) {
			uiHandler.post(new CommandUICallback(cmd, js));
		}
	}


	protected void handleCommandWithProtocol(String cmd, JSONObject js) {
		if ( mGUIListeners.get(cmd) != null ) {
			uiHandler.post(new CommandUICallback(cmd, js));
		}
	}


	class CommandUICallback implements Runnable {
		private final String cmd;
		private final JSONObject js;

		CommandUICallback(String cmd, JSONObject js) {
			this.cmd = cmd;
			this.js = js;
		}

		@Override
		public void run() {
			// Looked up at run time, so a listener replaced between post and run receives the
			// command.
			if ( mGUIListeners.get(cmd) != null ) {
				((JsonCommandListener)(mGUIListeners.get(cmd))).onCommand(js);
			}
		}
	}


	private void handleServiceCommand(String s) {
		switch (s) {
			case "pong":
				break;
			default:
				break;
		}
	}


	public enum ProtocolError {
		AUTH_PROTOCOL_MISMATCH,
		format,
		RQNAC,
		REQAC,
		NEPCG,
		ENUSR
	}


	private void cleanCallbacksWithError() {
		Iterator<Map.Entry<Long, AsyncResponse>> it = callbacks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, AsyncResponse> entry = it.next();
			// Each pending request fails once with 500; removing through the iterator empties the
			// map without a ConcurrentModificationException.
			entry.getValue().processError(500);
			it.remove();
		}
	}


	public void close() {
		if (ws != null) {
			ws.close();
			// Clearing ws at once lets connect() run again; the old client's onClose still fires
			// later.
			ws = null;
		}
	}

	public boolean isConnected() {
		// False while no client exists and while the client is still connecting or closing.
		return ws != null ? WebSocket.READYSTATE.OPEN.equals(ws.getReadyState()) : false;
	}

	/**
	 * Called on the UI thread when the socket is closed or fails.
	 */
	protected void onDisconnected() {
	}

	/**
	 * Called on the UI thread when the socket is opened.
	 */
	protected void onConnected() {

	}

	/**
	 * Subclass hook, called from onError on the library thread and from the caller's thread when
	 * connect or send fail.
	 */
	protected void onExceptionOnConnectionThread(Exception ex) {

	}

	public synchronized void setGUIConnectionListener(ConnectionListener listener) {
		mGUIConnectionListener = listener;
	}

	public synchronized void setObjectListener(String type, ObjectCommandListener listener) {
		if (listener != null) {
			// A null listener unregisters the type; a new one replaces any earlier listener for
			// it.
			mGUIObjectListeners.put(type, listener);
		} else {
			mGUIObjectListeners.remove(type);
		}
	}

	public synchronized void setGUICommandListener(String cmd, JsonCommandListener listener) {
		if (listener != null) {
			mGUIListeners.put(cmd, listener);
		} else {
			mGUIListeners.remove(cmd);
		}
	}

	public boolean send(JSONObject obj) {
		boolean result = false;
		try {
			// When ws is null the NullPointerException is caught like any send failure, so the
			// method returns false rather than throwing.
			ws.send(obj.toJSONString());

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			onExceptionOnConnectionThread(e);
		}
		return result;
	}


	protected boolean send(String string) {
		boolean result = false;

		Log.w(LOG, "sending: " + string);
		try {
			ws.send(string);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			onExceptionOnConnectionThread(e);
		}

		return result;
	}


	public void send(JSONObject obj, AsyncResponse callback) {

		// Registers the callback before sending so a fast reply finds it; the caller's object is
		// changed, e.g. the first request gains "__":1 and "__t":"q".
		__reqIdCounter++;

		callbacks.put(__reqIdCounter, callback);
		obj.put("__", __reqIdCounter);
		obj.put("__t", "q");


		try {
			ws.send(obj.toJSONString());
		} catch (WebsocketNotConnectedException e) {
			onExceptionOnConnectionThread(e);
			callback.processError(500);

		} catch (Exception e) {
			e.printStackTrace();
			onExceptionOnConnectionThread(e);
			callback.processError(500);
		}
	}


	public static JSONObject toJson(Object... args) {
		JSONObject jsonObject = new JSONObject();
		// Arguments alternate key and value: toJson("cmd","login","id",5) gives
		// {"cmd":"login","id":5}; an odd count throws ArrayIndexOutOfBoundsException on the last
		// key.
		for (int i = 0; i < args.length; i += 2) {
			jsonObject.put(args[i], args[i + 1]);
		}
		return jsonObject;
	}


}
