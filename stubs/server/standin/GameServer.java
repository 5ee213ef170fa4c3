// Stand-in for the game's server, which can't be had: a plain server on 127.0.0.1 that lets the
// client run. JSON over WebSocket (Java-WebSocket) for the game and HTTP (the JDK's httpserver)
// for sign-in and /api; users and their state live in memory, and every answer is computed from
// what clients sent. Not a rebuild of the real server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GameServer {

    /** A WebSocket command: the connection it came on and the message. */
    public interface Command {
        void handle(Session session, JSONObject msg);
    }

    /** An HTTP path: the request's parameters and the user its token names (null without one). */
    public interface Route {
        Object handle(Map<String, String> params, JSONObject user);
    }

    /** One client connection; {@code user} is set once it authenticated. */
    public class Session {
        public final WebSocket socket;
        public JSONObject user;

        Session(WebSocket socket) {
            this.socket = socket;
        }

        public long userId() {
            return user == null ? 0 : (Long) user.get("id");
        }

        public void push(JSONObject msg) {
            if (socket.isOpen()) {
                socket.send(msg.toJSONString());
            }
        }

        /** Answers a request: the answer carries the request's "__" id and no "__t". */
        public void reply(JSONObject request, JSONObject answer) {
            if (request.containsKey("__")) {
                answer.put("__", request.get("__"));
            }
            push(answer);
        }
    }

    public static final long START_COINS = 1000;
    public static final long START_CRYSTALS = 10;

    final Map<Long, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Command> commands = new HashMap<>();
    /** HTTP paths that answer {"response": ...}; {@link #auth} paths answer their own object. */
    final Map<String, Route> api = new HashMap<>();
    final Map<String, Route> auth = new HashMap<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private long nextUserId = 1000;

    private Ws ws;
    private HttpServer http;
    private int wsPort;

    private GameServer() {
        commands.put("auth", this::auth);
        commands.put("facade_list", (s, m) -> s.push(map("cmd", "facade_list",
                "data", map("ws", list(wsUrl()), "http", list(httpUrl())))));
        commands.put("-", (s, m) -> s.push(map("cmd", "-")));
        commands.put("ptoken", (s, m) -> s.user.put("ptoken", m.get("token")));
        commands.put("profile_upd", (s, m) -> {
            s.user.put("name", m.get("name"));
            s.push(map("cmd", "profile", "data", map("name", m.get("name"))));
            s.push(map("cmd", "profile_upd", "status", "ok"));
        });
        commands.put("avatar_upd", (s, m) -> {
            s.user.put("avatar", m.get("data"));
            s.push(map("cmd", "profile", "data", map("avatar", m.get("data"))));
        });
        commands.put("profile_sync", (s, m) -> s.push(map("cmd", "profile", "data", privateProfile(s.user))));

        auth.put("/auth/local/signin", (p, u) -> p.get("name") == null || p.get("name").trim().isEmpty()
                ? map("status", "error", "code", "empty_name")
                : map("status", "ok", "profile", privateProfile(signUp(p.get("name"), p.get("avatar")))));
        api.put("/public/servers/", (p, u) -> list(map("ws", wsUrl(), "http", httpUrl())));
    }

    /** Starts both servers on free ports of 127.0.0.1. */
    public static GameServer start() throws Exception {
        GameServer server = new GameServer();
        server.startWs(0);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serveHttp);
        server.http.start();
        return server;
    }

    private void startWs(int port) throws InterruptedException {
        ws = new Ws(new InetSocketAddress("127.0.0.1", port));
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start");
        }
        wsPort = ws.getPort();
    }

    public void stop() throws Exception {
        ws.stop(1000);
        http.stop(0);
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + wsPort + "/";
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Every WebSocket message the server got, in order. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** A new guest user, as the sign-up path makes it; its profile includes the token. */
    public synchronized JSONObject signUp(String name, String avatar) {
        long id = nextUserId++;
        JSONObject user = map("id", id, "name", name, "avatar", avatar, "token", UUID.randomUUID().toString(),
                "currency1", START_COINS, "currency2", START_CRYSTALS, "st_id", id, "games_all", 0L,
                "games_profit", 0L, "dtreg", String.valueOf(System.currentTimeMillis()), "achievements", list());
        users.put(id, user);
        usersByToken.put((String) user.get("token"), user);
        return user;
    }

    public JSONObject user(long id) {
        return users.get(id);
    }

    /** The profile as its owner gets it: everything but server-side fields. */
    public static JSONObject privateProfile(JSONObject user) {
        JSONObject profile = new JSONObject();
        for (Object key : user.keySet()) {
            if (!"ptoken".equals(key)) {
                profile.put(key, user.get(key));
            }
        }
        return profile;
    }

    /** The profile as other users see it. */
    public static JSONObject publicProfile(JSONObject user) {
        JSONObject profile = privateProfile(user);
        profile.remove("token");
        return profile;
    }

    public Session sessionOf(long userId) {
        for (Session session : sessions.values()) {
            if (session.userId() == userId) {
                return session;
            }
        }
        return null;
    }

    private void auth(Session session, JSONObject msg) {
        JSONObject data = (JSONObject) msg.get("data");
        JSONObject user = data == null ? null : usersByToken.get((String) data.get("token"));
        if (user == null) {
            session.push(map("cmd", "auth_error"));
            return;
        }
        session.user = user;
        session.push(map("cmd", "auth_ok", "profile", privateProfile(user), "va", 173L,
                "disableGameOnClient", true, "maxPlayers", 5L));
    }

    private void onMessage(WebSocket socket, String text) {
        Object parsed = JSONValue.parse(text);
        if (!(parsed instanceof JSONObject)) {
            return;
        }
        JSONObject msg = (JSONObject) parsed;
        received.add(msg);
        Session session = sessions.get(socket);
        String cmd = (String) msg.get("cmd");
        Command command = commands.get(cmd);
        if (command == null) {
            System.out.println("stand-in server: no command " + cmd);
        } else if (session.user == null && !"auth".equals(cmd) && !"-".equals(cmd)) {
            session.push(map("cmd", "auth_needed"));
        } else {
            command.handle(session, msg);
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            readParams(new String(body, StandardCharsets.UTF_8), params);
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject user = params.get("token") == null ? null : usersByToken.get(params.get("token"));
        Object answer;
        int status = 200;
        if (auth.containsKey(path)) {
            answer = auth.get(path).handle(params, user);
        } else if (api.containsKey(path)) {
            answer = map("response", api.get(path).handle(params, user));
        } else {
            answer = map("err", "not_found");
            status = 404;
        }
        byte[] out = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void readParams(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A JSON object from key, value pairs. */
    public static JSONObject map(Object... keysAndValues) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static JSONArray list(Object... values) {
        JSONArray list = new JSONArray();
        Collections.addAll(list, values);
        return list;
    }

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            sessions.put(socket, new Session(socket));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            sessions.remove(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                GameServer.this.onMessage(socket, text);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            e.printStackTrace();
        }
    }
}
