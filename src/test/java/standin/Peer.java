package standin;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Another player at the stand-in: a plain WebSocket client signed in with a user's token. */
public class Peer extends WebSocketClient {
    private final List<JSONObject> got = new ArrayList<>();

    public Peer(GameServer server, JSONObject user) throws Exception {
        super(new URI(server.wsUrl()));
        connectBlocking();
        send("cmd", "auth", "data", GameServer.map("token", user.get("token")));
    }

    public void send(Object... keysAndValues) {
        send(GameServer.map(keysAndValues).toJSONString());
    }

    /** The last message of that command the server sent this player, or null. */
    public synchronized JSONObject last(String cmd) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (cmd.equals(got.get(i).get("cmd"))) {
                return got.get(i);
            }
        }
        return null;
    }

    @Override
    public synchronized void onMessage(String message) {
        got.add((JSONObject) JSONValue.parse(message));
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
