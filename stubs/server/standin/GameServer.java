// Stand-in for the game's server, which can't be had: a plain server on 127.0.0.1 that lets the
// client run. JSON over WebSocket (Java-WebSocket) for the game and HTTP (the JDK's httpserver)
// for sign-in and /api; users and their state live in memory, and every answer is computed from
// what clients sent. Not a rebuild of the real server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
        /** The chat language whose messages this connection gets, once it loaded that chat. */
        String chatLang;

        Session(WebSocket socket) {
            this.socket = socket;
        }

        public long userId() {
            return user == null ? 0 : (Long) user.get("id");
        }

        public void push(JSONObject msg) {
            try {
                socket.send(msg.toJSONString());
            } catch (WebsocketNotConnectedException e) {
                // closing: onClose follows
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
    /** Keys of a user that stay on the server. */
    static final Set<String> HIDDEN = Set.of("ptoken", "cfg");

    final Map<Long, JSONObject> users = new ConcurrentHashMap<>();
    final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Command> commands = new HashMap<>();
    /** HTTP paths that answer {"response": ...}; {@link #raw} paths answer their own JSON. */
    final Map<String, Route> api = new HashMap<>();
    final Map<String, Route> raw = new HashMap<>();
    /** Uploaded files by name, served under /uploads/. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Social sign-in tokens issued by {@link #issueSocialToken}: network and name. */
    private final Map<String, String[]> socialTokens = new HashMap<>();
    private final Map<String, JSONObject> socialUsers = new HashMap<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private long nextUserId = 1000;
    final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in server timers");
        thread.setDaemon(true);
        return thread;
    });
    final Rooms rooms;
    final Social social;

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
            String name = (String) m.get("name");
            if (name == null || name.trim().isEmpty()) {
                s.reply(m, map("cmd", "profile_upd", "e", "empty"));
                return;
            }
            s.user.put("name", name);
            s.push(map("cmd", "profile", "data", map("name", name)));
            s.reply(m, map("cmd", "profile_upd", "status", "ok"));
        });
        commands.put("avatar_upd", (s, m) -> {
            s.user.put("avatar", m.get("data"));
            s.push(map("cmd", "profile", "data", map("avatar", m.get("data"))));
        });
        commands.put("profile_sync", (s, m) -> s.push(map("cmd", "profile", "data", privateProfile(s.user))));
        commands.put("cfg_upd", (s, m) -> {
            if (!s.user.containsKey("cfg")) {
                s.user.put("cfg", new JSONObject());
            }
            ((JSONObject) s.user.get("cfg")).put(m.get("key"), m.get("value"));
        });

        raw.put("/auth/local/signin", (p, u) -> p.get("name") == null || p.get("name").trim().isEmpty()
                ? map("status", "error", "code", "empty_name")
                : map("status", "ok", "profile", privateProfile(signUp(p.get("name"),
                        p.containsKey("file") ? p.get("file") : p.get("avatar")))));
        raw.put("/auth/google/signin", (p, u) -> socialSignIn("google", p.get("access_token")));
        raw.put("/auth/vk/signin", (p, u) -> socialSignIn("vk", p.get("access_token")));
        raw.put("/api/upload", (p, u) -> {
            if (u == null || p.get("file") == null) {
                return map("err", u == null ? "auth" : "no_file");
            }
            u.put("avatar", p.get("file"));
            return map("response", list(map("url", p.get("file"))));
        });
        api.put("/public/servers/", (p, u) -> list(map("ws", wsUrl(), "http", httpUrl())));
        rooms = new Rooms(this);
        social = new Social(this);
        new Billing(this);
    }

    /** Starts both servers on free ports of 127.0.0.1. */
    public static GameServer start() throws Exception {
        GameServer server = new GameServer();
        server.startWs(0);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serveHttp);
        server.http.start();
        // Java-WebSocket 1.3.4's selector thread may set a connection back to read-only just as a
        // worker queues a message for it, which then waits for the next write: a message still
        // queued is asked to be written again.
        server.timers.scheduleWithFixedDelay(() -> {
            for (WebSocket socket : server.sessions.keySet()) {
                if (!((WebSocketImpl) socket).outQueue.isEmpty()) {
                    server.ws.onWriteDemand(socket);
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        return server;
    }

    /** Binds the WebSocket server; rebinding a port just left may fail for a moment, so it retries. */
    private void startWs(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            ws = new Ws(new InetSocketAddress("127.0.0.1", port));
            ws.start();
            if (ws.started.get(10, TimeUnit.SECONDS)) {
                wsPort = ws.getPort();
                return;
            }
            if (attempt == 20) {
                throw new IllegalStateException("WebSocket server did not start on port " + port);
            }
            Thread.sleep(100);
        }
    }

    public void stop() throws Exception {
        ws.stop(1000);
        http.stop(0);
        timers.shutdownNow();
    }

    /** The server goes away: every WebSocket connection is closed and none is accepted. */
    public void goAway() throws InterruptedException {
        // Dropped at once: stop alone may end the server's thread before its close frames leave.
        for (WebSocket socket : new ArrayList<>(ws.connections())) {
            socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "gone");
        }
        ws.stop(1000);
    }

    /** The server is back on the same port, with the state it had. */
    public void comeBack() throws Exception {
        startWs(wsPort);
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

    /**
     * A token the stand-in accepts at /auth/{network}/signin, as Google or VK would hand it to the
     * app; the first sign-in with it makes the account named {@code name}.
     */
    public synchronized String issueSocialToken(String network, String name) {
        String token = network + "-" + UUID.randomUUID();
        socialTokens.put(token, new String[] {network, name});
        return token;
    }

    private synchronized JSONObject socialSignIn(String network, String token) {
        String[] issued = token == null ? null : socialTokens.get(token);
        if (issued == null || !issued[0].equals(network)) {
            return map("status", "error", "code", "Invalid Credentials");
        }
        // The network's picture for an account without a photo of its own, as VK gives it.
        JSONObject user = socialUsers.computeIfAbsent(token, t -> signUp(issued[1], httpUrl() + "/assets/img/camera_200.png"));
        return map("status", "ok", "profile", privateProfile(user));
    }

    /** Makes a user a chat moderator: the profile gets "_md" and the moderation options. */
    public synchronized void makeModerator(long id) {
        JSONObject user = users.get(id);
        user.put("_md", true);
        user.put("moderator", true);
        user.put("mdOpts", map("maxTime", Social.MAX_BAN_MINUTES, "cbr", Social.banReasons()));
    }

    /** Rooms wait this long for their players before a game starts with those who came. */
    public void setStartWait(long millis) {
        rooms.startWait = millis;
    }

    /** Each room's speed (ms per number) is multiplied by this; tests play fast with small values. */
    public void setSpeedScale(double scale) {
        rooms.speedScale = scale;
    }

    /**
     * Rooms made from now on play at this speed (ms per number) whatever their creator chose, and
     * say so in their options, as a server that sets the pace would; 0 keeps the creator's.
     */
    public void setRoomSpeed(long millis) {
        rooms.roomSpeed = millis;
    }

    public JSONObject user(long id) {
        return users.get(id);
    }

    /** The profile as its owner gets it: everything but server-side fields. */
    public static JSONObject privateProfile(JSONObject user) {
        JSONObject profile = new JSONObject();
        for (Object key : user.keySet()) {
            if (!HIDDEN.contains(key)) {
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

    /** Pushes to each connection of the user (the oldest screens open two); says whether there was one. */
    boolean pushTo(long userId, JSONObject msg) {
        boolean connected = false;
        for (Session session : sessions.values()) {
            if (session.userId() == userId) {
                session.push(msg);
                connected = true;
            }
        }
        return connected;
    }

    /** Adds to a user's currency ("currency1" coins, "currency2" crystals) and tells the user. */
    void credit(JSONObject user, String currency, long amount) {
        user.put(currency, (Long) user.get(currency) + amount);
        pushTo((Long) user.get("id"), map("cmd", "profile", "data", map(currency, user.get(currency))));
    }

    /** Runs a task later under the server's lock. */
    ScheduledFuture<?> later(long millis, Runnable task) {
        return timers.schedule(() -> {
            synchronized (this) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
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
        // The shared lobby: the client rejoins the game it was in from here.
        session.push(map("cmd", "room_join_ok", "type", "shared", "state", 1L));
    }

    private synchronized void onMessage(WebSocket socket, String text) {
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

    private synchronized void onClose(WebSocket socket) {
        Session session = sessions.remove(socket);
        if (session != null && session.user != null && sessionOf(session.userId()) == null) {
            rooms.disconnected(session.userId());
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            readParams(new String(body, StandardCharsets.UTF_8), params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            readParts(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), body, params);
        }
        String path = exchange.getRequestURI().getPath();
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            JSONObject user = params.get("token") == null ? null : usersByToken.get(params.get("token"));
            Object answer = null;
            if (raw.containsKey(path)) {
                answer = raw.get(path).handle(params, user);
            } else if (api.containsKey(path)) {
                answer = map("response", api.get(path).handle(params, user));
            }
            out = answer == null ? null : JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        }
        if (out == null && path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
            out = uploads.get(path.substring(9));
            contentType = "image/jpeg";
        } else if (out == null && path.matches("/(assets/img|uploads/loto)/\\w+\\.png")) {
            out = placeholderImage(path.hashCode());
            contentType = "image/png";
        } else if (out == null && path.matches("/(news|about)/\\w+\\.html")) {
            String[] parts = path.substring(1, path.length() - 5).split("/");
            out = ("<!DOCTYPE html><html lang=\"" + parts[1] + "\"><head><meta charset=\"utf-8\"><title>" + parts[0]
                    + "</title></head><body><h1>" + parts[0] + "</h1><p>" + users.size() + " players</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            contentType = "text/html; charset=utf-8";
        } else if (out == null) {
            out = JSONValue.toJSONString(map("err", "not_found")).getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** A solid 64 x 64 square in a colour of its own, for images the client shows. */
    private static byte[] placeholderImage(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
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

    /**
     * Reads a multipart/form-data body: text parts become parameters, a file part is stored as an
     * upload and its parameter is the URL it is served under.
     */
    private void readParts(String boundary, byte[] body, Map<String, String> params) {
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] value = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=")) {
                String file = UUID.randomUUID() + ".jpg";
                uploads.put(file, value);
                params.put(name, httpUrl() + "/uploads/" + file);
            } else {
                params.put(name, new String(value, StandardCharsets.UTF_8));
            }
            start = next + 2;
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

    /** A number the client sent (json-simple gives Long), 0 when absent. */
    static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** A time as the client's adapters parse it ("yyyy-MM-dd'T'HH:mm:ss", GMT). */
    static String isoTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private class Ws extends WebSocketServer {
        /** True once listening, false when the port could not be bound. */
        final CompletableFuture<Boolean> started = new CompletableFuture<>();

        Ws(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.complete(true);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            sessions.put(socket, new Session(socket));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            GameServer.this.onClose(socket);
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
            if (socket == null) {
                started.complete(false);
            }
            e.printStackTrace();
        }
    }
}
