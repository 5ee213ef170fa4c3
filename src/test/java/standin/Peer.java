package standin;

import static standin.GameServer.map;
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
import java.util.Collections;
import java.util.List;

/**
 * Another player of the stand-in, as a second phone would be: a new user on a WebSocket of its own,
 * and HTTP calls made with its token.
 */
public class Peer {
    public final JSONObject user;
    public final long id;
    private final GameServer server;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final WebSocketClient socket;

    public Peer(GameServer server, String name) throws Exception {
        this.server = server;
        user = server.signUp(name, null);
        id = (Long) user.get("id");
        socket = new WebSocketClient(new URI(server.wsUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                received.add((JSONObject) JSONValue.parse(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        socket.connectBlocking();
        send(map("cmd", "auth", "data", map("token", user.get("token"))));
        await("auth_ok");
    }

    public void send(JSONObject msg) {
        socket.send(msg.toJSONString());
    }

    /** The first message with this cmd not taken before, waited for while the main looper runs. */
    public JSONObject await(String cmd) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (received) {
                for (JSONObject msg : received) {
                    if (cmd.equals(msg.get("cmd"))) {
                        found[0] = msg;
                        received.remove(msg);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** POSTs to the stand-in's HTTP API with this user's token; the reply's "response". */
    public Object post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder("token=" + user.get("token"));
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return ((JSONObject) JSONValue.parse(new String(GameServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8))).get("response");
    }
}
