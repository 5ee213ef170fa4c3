package standin;

import static standin.StandIn.waitFor;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Another player at the stand-in: a plain WebSocket client signed in with a user's token, and HTTP
 * calls made with that token.
 */
public class Peer extends WebSocketClient {
    public final JSONObject user;
    public final long id;
    private final GameServer server;
    /**
     * Every message received, in arrival order, guarded by this; await takes a match out, last
     * only reads.
     */
    private final List<JSONObject> got = new ArrayList<>();

    public Peer(GameServer server, JSONObject user) throws Exception {
        super(new URI(server.wsUrl()));
        this.server = server;
        this.user = user;
        // The user map's id must be a Long; a missing id fails on unboxing.
        id = (Long) user.get("id");
        // Blocks until the socket is open: sending auth before that would throw.
        connectBlocking();
        send("cmd", "auth", "data", GameServer.map("token", user.get("token")));
    }

    /** A new user of that name, signed in on its own connection. */
    public static Peer signUp(GameServer server, String name) throws Exception {
        Peer peer = new Peer(server, server.signUp(name, null));
        peer.await("auth_ok");
        return peer;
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

    /** The first message of that command not taken before, waited for while the main looper runs. */
    public JSONObject await(String cmd) throws InterruptedException {
        // A one-slot array, since the lambda can only capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (this) {
                for (JSONObject msg : got) {
                    if (cmd.equals(msg.get("cmd"))) {
                        found[0] = msg;
                        // Returning right after remove avoids ConcurrentModificationException; a
                        // taken message no longer shows in last either.
                        got.remove(msg);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** POSTs to the stand-in's HTTP API with this player's token; the reply's "response". */
    public Object post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder("token=" + user.get("token"));
        // Params are name, value pairs; only values are URL-encoded, and an odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw IOException; a reply that is not a JSON
        // object throws ClassCastException.
        return ((JSONObject) JSONValue.parse(new String(GameServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8))).get("response");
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
