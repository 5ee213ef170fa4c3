// Part of the stand-in game server (see GameServer): game rooms, cards, drawn numbers, marks and
// results, and the leaderboards computed from the games played.
package standin;

import static standin.GameServer.list;
import static standin.GameServer.map;
import static standin.GameServer.num;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

class Rooms {
    /** The client shows the last 6 numbers; a number dropped from them can only be closed for crystals. */
    static final int VISIBLE = 6;
    static final long CLOSE_MISSED_PRICE = 2;
    /** Crystals for feature 0 (highlight numbers) and 1 (auto-close the next 5 cells). */
    static final long[] FEATURE_PRICES = {1, 3};
    static final int AUTO_CLOSE_CELLS = 5;
    static final int MAX_PLAYERS = 5;
    static final long WEEK = 7L * 24 * 3600 * 1000;

    final GameServer server;
    final Map<Long, Room> rooms = new HashMap<>();
    final Map<Long, Room> roomOf = new HashMap<>();
    /** One record {uid, dt, delta} per player of each finished game. */
    final List<JSONObject> games = new ArrayList<>();
    long startWait = 3000;
    double speedScale = 1;
    long roomSpeed = 0;
    private long nextRoomId = 1;

    class Player {
        final JSONObject user;
        /** The connection that joined the room, which gets the room's messages (a user may have two). */
        GameServer.Session session;
        long[][][] cards;
        long[][][] stat;
        /** As PlayerInfo reads it: 0 active, 1 exited, 2 disconnected. */
        long state;
        long part;
        long full;
        final Set<Long> features = new HashSet<>();
        int autoClosed;

        Player(JSONObject user) {
            this.user = user;
        }

        long id() {
            return (Long) user.get("id");
        }

        JSONObject info() {
            JSONObject info = GameServer.publicProfile(user);
            info.put("state", state);
            info.put("game_data", map("part", part, "full", full));
            return info;
        }
    }

    class Room {
        long id;
        final long bet;
        final long speed;
        final long users;
        final String mode;
        final boolean isPrivate;
        final boolean winnerTakesAll;
        final Map<Long, Player> players = new LinkedHashMap<>();
        final Set<Long> invited = new HashSet<>();
        long state = 1;
        long startedAt;
        final List<Long> barrels = new ArrayList<>();
        final List<Long> drawn = new ArrayList<>();
        ScheduledFuture<?> timer;

        Room(JSONObject options) {
            bet = Math.max(0, num(options.get("bet")));
            speed = roomSpeed > 0 ? roomSpeed : num(options.get("speed")) > 0 ? num(options.get("speed")) : 5000;
            users = Math.max(1, Math.min(MAX_PLAYERS, num(options.get("users"))));
            // The current client sends "type", the older ones a "short" flag.
            mode = options.get("type") != null ? (String) options.get("type")
                    : Boolean.TRUE.equals(options.get("short")) ? "short" : "long";
            isPrivate = Boolean.TRUE.equals(options.get("private"));
            winnerTakesAll = Boolean.TRUE.equals(options.get("winner_take_all"));
        }

        /** Echoed under the names the clients' GameOptions beans read. */
        JSONObject options() {
            return map("speed", speed, "users", users, "mode", mode, "isShort", "short".equals(mode),
                    "winner_take_all", winnerTakesAll, "isPrivate", isPrivate);
        }

        boolean matches(Room other) {
            return other.options().equals(options()) && other.bet == bet;
        }

        /** Full rows that win: one in a short game, three otherwise. */
        long goal() {
            return "short".equals(mode) ? 1 : 3;
        }

        JSONArray infos() {
            JSONArray infos = new JSONArray();
            for (Player player : players.values()) {
                infos.add(player.info());
            }
            return infos;
        }

        /** To every player still in the room. */
        void broadcast(JSONObject msg) {
            for (Player player : players.values()) {
                if (player.state != 1) {
                    player.session.push(msg);
                }
            }
        }
    }

    Rooms(GameServer server) {
        this.server = server;
        server.commands.put("room_choose", this::choose);
        server.commands.put("room_join", (s, m) -> {
            Room room = rooms.get(num(m.get("id")));
            if (room == null) {
                s.reply(m, map("cmd", "join_error", "code", "no_room"));
            } else {
                join(s, m, room);
            }
        });
        server.commands.put("get_status", (s, m) -> {
            Room room = roomOf.get(s.userId());
            if (room == null) {
                s.reply(m, map("cmd", "join_error", "code", "no_room"));
            } else {
                sendStatus(s, room);
            }
        });
        server.commands.put("exit", (s, m) -> {
            leave(s.userId());
            s.reply(m, map("cmd", "exit", "status", "ok"));
        });
        server.commands.put("mark", this::mark);
        server.commands.put("use_feature", this::useFeature);
        server.commands.put("game_action", (s, m) -> {
            Room room = roomOf.get(s.userId());
            if (room != null) {
                room.broadcast(map("cmd", "game_action", "code", num(m.get("code")), "uid", s.userId()));
            }
        });
        server.commands.put("invite", this::invite);

        server.api.put("/api/top/games", (p, u) -> top("games_all", false));
        server.api.put("/api/top/reward", (p, u) -> top("games_profit", false));
        server.api.put("/api/top/week/games", (p, u) -> top("games_all", true));
        server.api.put("/api/top/week/reward", (p, u) -> top("games_profit", true));
    }

    private void choose(GameServer.Session s, JSONObject m) {
        JSONObject options = (JSONObject) m.get("options");
        if (options == null) {
            s.reply(m, map("cmd", "room_choose_error", "code", "format"));
            return;
        }
        Room wanted = new Room(options);
        if (wanted.bet > (Long) s.user.get("currency1")) {
            s.reply(m, map("cmd", "room_choose_error", "code", "no_coins"));
            return;
        }
        leave(s.userId());
        Room room = null;
        if (!wanted.isPrivate && m.get("invited") == null) {
            for (Room open : rooms.values()) {
                if (open.state == 1 && !open.isPrivate && open.players.size() < open.users && open.matches(wanted)) {
                    room = open;
                    break;
                }
            }
        }
        if (room == null) {
            room = wanted;
            room.id = nextRoomId++;
            rooms.put(room.id, room);
            Room created = room;
            room.timer = server.later(startWait, () -> {
                if (created.state == 1 && !created.players.isEmpty()) {
                    start(created);
                }
            });
        }
        join(s, m, room);
    }

    private void join(GameServer.Session s, JSONObject m, Room room) {
        long uid = s.userId();
        Player player = room.players.get(uid);
        if (player == null) {
            String refused = room.state != 1 || room.players.size() >= room.users ? "no_places"
                    : room.bet > (Long) s.user.get("currency1") ? "no_coins" : null;
            if (refused != null) {
                s.reply(m, map("cmd", "join_error", "code", refused));
                return;
            }
            leave(uid);
            player = new Player(s.user);
            room.broadcast(map("cmd", "user_joined", "profile", player.info()));
            room.players.put(uid, player);
            roomOf.put(uid, room);
        } else if (player.state == 1) {
            s.reply(m, map("cmd", "join_error", "code", "no_places"));
            return;
        } else {
            player.state = 0;
        }
        player.session = s;
        s.reply(m, map("cmd", "room_join_ok", "id", room.id, "state", room.state));
        sendStatus(s, room);
        if (room.state == 1 && room.players.size() == room.users) {
            start(room);
        }
    }

    private void sendStatus(GameServer.Session s, Room room) {
        if (room.state == 1) {
            s.push(map("cmd", "room_status", "data", map("state", 1L, "users", room.infos(),
                    "private", room.isPrivate, "options", room.options()), "options", room.options()));
            return;
        }
        Player player = room.players.get(s.userId());
        List<Long> shown = room.drawn.subList(Math.max(0, room.drawn.size() - VISIBLE), room.drawn.size());
        // The numbers still to draw, in order: a client that draws itself takes them from the front.
        s.push(map("cmd", "game_status", "state", 2L, "options", room.options(), "allBarrels", list(room.barrels.toArray()),
                "users", room.infos(), "barrels", list(shown.toArray()), "cards", json(player.cards),
                "stat", json(player.stat)));
        s.push(map("cmd", "tsync", "dt", System.currentTimeMillis() - room.startedAt));
    }

    private void start(Room room) {
        if (room.timer != null) {
            room.timer.cancel(false);
        }
        room.state = 2;
        room.startedAt = System.currentTimeMillis();
        for (long n = 1; n <= 90; n++) {
            room.barrels.add(n);
        }
        Collections.shuffle(room.barrels);
        int cards = "3for3".equals(room.mode) ? 3 : 1;
        for (Player player : room.players.values()) {
            player.cards = new long[cards][][];
            player.stat = new long[cards][3][9];
            for (int i = 0; i < cards; i++) {
                player.cards[i] = card();
            }
        }
        for (Player player : room.players.values()) {
            player.session.push(map("cmd", "start_ok"));
            sendStatus(player.session, room);
        }
        room.timer = server.later(delay(room), () -> draw(room));
    }

    private long delay(Room room) {
        return Math.max(1, (long) (room.speed * speedScale));
    }

    /**
     * A card by the rule the client reads: 3 rows of 9 columns, 5 numbers a row, column c holding
     * 10c..10c+9 (column 0 from 1, column 8 up to 90), ascending down a column, blanks 0.
     */
    static long[][] card() {
        long[][] card = new long[3][9];
        int[] perColumn = new int[9];
        List<Integer> columns = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8));
        boolean[][] used = new boolean[3][9];
        for (int row = 0; row < 3; row++) {
            Collections.shuffle(columns);
            for (int i = 0; i < 5; i++) {
                used[row][columns.get(i)] = true;
                perColumn[columns.get(i)]++;
            }
        }
        for (int col = 0; col < 9; col++) {
            List<Long> range = new ArrayList<>();
            for (long n = col == 0 ? 1 : col * 10; n <= (col == 8 ? 90 : col * 10 + 9); n++) {
                range.add(n);
            }
            Collections.shuffle(range);
            List<Long> picked = new ArrayList<>(range.subList(0, perColumn[col]));
            Collections.sort(picked);
            for (int row = 0, next = 0; row < 3; row++) {
                if (used[row][col]) {
                    card[row][col] = picked.get(next++);
                }
            }
        }
        return card;
    }

    private static JSONArray json(long[][][] cards) {
        JSONArray out = new JSONArray();
        for (long[][] card : cards) {
            JSONArray rows = new JSONArray();
            for (long[] row : card) {
                JSONArray cells = new JSONArray();
                for (long cell : row) {
                    cells.add(cell);
                }
                rows.add(cells);
            }
            out.add(rows);
        }
        return out;
    }

    private void draw(Room room) {
        if (room.state != 2) {
            return;
        }
        if (room.barrels.isEmpty()) {
            finish(room, null);
            return;
        }
        long val = room.barrels.remove(0);
        room.drawn.add(val);
        room.broadcast(map("cmd", "number", "val", val));
        for (Player player : new ArrayList<>(room.players.values())) {
            if (player.features.contains(1L)) {
                autoClose(room, player, val);
            }
        }
        if (room.state == 2) {
            room.timer = server.later(delay(room), () -> draw(room));
        }
    }

    /** Feature 1 closes the player's cells of each drawn number, up to 5 cells. */
    private void autoClose(Room room, Player player, long val) {
        for (int c = 0; c < player.cards.length; c++) {
            for (int r = 0; r < 3; r++) {
                for (int i = 0; i < 9; i++) {
                    if (player.cards[c][r][i] == val && player.stat[c][r][i] == 0) {
                        player.stat[c][r][i] = 1;
                        player.session.push(map("cmd", "mark_cell", "pos",
                                map("card", (long) c, "row", (long) r, "cell", (long) i), "val", val, "state", 1L));
                        if (++player.autoClosed == AUTO_CLOSE_CELLS) {
                            player.features.remove(1L);
                            player.session.push(map("cmd", "using_feature", "type", 1L, "status", false));
                        }
                        checkRows(room, player);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A mark closes the cell (state 1) when the cell holds the number and it was drawn: a free mark
     * only while the number is among the last 6 shown, a "miss" mark (closing a missed cell) at any
     * time for 2 crystals. Any other mark is missed (state 2).
     */
    private void mark(GameServer.Session s, JSONObject m) {
        Room room = roomOf.get(s.userId());
        JSONObject pos = (JSONObject) m.get("pos");
        if (room == null || room.state != 2 || pos == null) {
            return;
        }
        Player player = room.players.get(s.userId());
        int c = (int) num(pos.get("card"));
        int r = (int) num(pos.get("row"));
        int i = (int) num(pos.get("cell"));
        long val = num(m.get("val"));
        if (c < 0 || c >= player.cards.length || r < 0 || r > 2 || i < 0 || i > 8) {
            return;
        }
        long state;
        int age = room.drawn.size() - room.drawn.indexOf(val);
        if (player.stat[c][r][i] == 1) {
            state = 1;
        } else if (player.cards[c][r][i] != val || !room.drawn.contains(val)) {
            state = 2;
        } else if (Boolean.TRUE.equals(m.get("miss"))) {
            state = (Long) s.user.get("currency2") >= CLOSE_MISSED_PRICE ? 1 : 2;
            if (state == 1) {
                server.credit(s.user, "currency2", -CLOSE_MISSED_PRICE);
            }
        } else {
            state = age <= VISIBLE ? 1 : 2;
        }
        player.stat[c][r][i] = state;
        s.reply(m, map("cmd", "mark_cell", "pos", map("card", (long) c, "row", (long) r, "cell", (long) i),
                "val", val, "state", state));
        if (state == 1) {
            checkRows(room, player);
        }
    }

    /** Rows with 4 of 5 closed count as part rows (full ones included), rows with 5 as full rows. */
    private void checkRows(Room room, Player player) {
        long part = 0;
        long full = 0;
        for (long[][] card : player.stat) {
            for (int r = 0; r < 3; r++) {
                int closed = 0;
                for (int i = 0; i < 9; i++) {
                    closed += card[r][i] == 1 ? 1 : 0;
                }
                part += closed >= 4 ? 1 : 0;
                full += closed == 5 ? 1 : 0;
            }
        }
        if (part != player.part) {
            player.part = part;
            room.broadcast(map("cmd", "row_part", "user", player.id(), "val", part));
        }
        if (full != player.full) {
            player.full = full;
            room.broadcast(map("cmd", "row_full", "user", player.id(), "val", full));
        }
        if (full >= room.goal()) {
            finish(room, player);
        }
    }

    /**
     * Ends the game. The pot is every player's bet: the winner takes it all when the room says so,
     * else it is shared by full rows, the rest of the division going to the winner. Without a
     * winner (the numbers ran out, or everyone left) each gets the bet back.
     */
    private void finish(Room room, Player winner) {
        room.state = 3;
        if (room.timer != null) {
            room.timer.cancel(false);
        }
        long pot = room.bet * room.players.size();
        long rows = 0;
        for (Player player : room.players.values()) {
            rows += player.full;
        }
        Map<Player, Long> deltas = new HashMap<>();
        long shared = 0;
        for (Player player : room.players.values()) {
            long share = winner == null ? room.bet : room.winnerTakesAll ? 0 : pot * player.full / rows;
            shared += share;
            deltas.put(player, share - room.bet);
        }
        if (winner != null) {
            deltas.put(winner, deltas.get(winner) + pot - shared);
        }
        List<Player> ranked = new ArrayList<>(room.players.values());
        ranked.sort(Comparator.comparing((Player p) -> p != winner).thenComparing(p -> -deltas.get(p)));
        JSONArray results = new JSONArray();
        long now = System.currentTimeMillis();
        for (Player player : ranked) {
            long delta = deltas.get(player);
            JSONObject user = player.user;
            results.add(map("id", player.id(), "delta1", delta, "name", user.get("name"), "avatar", user.get("avatar")));
            user.put("currency1", (Long) user.get("currency1") + delta);
            user.put("games_all", (Long) user.get("games_all") + 1);
            user.put("games_profit", (Long) user.get("games_profit") + delta);
            games.add(map("uid", player.id(), "dt", now, "delta", delta));
            roomOf.remove(player.id());
        }
        room.broadcast(map("cmd", "room_close", "data", results, "barrelsLeft", list(room.barrels.toArray())));
        for (Player player : ranked) {
            JSONObject user = player.user;
            // games_all is not pushed: the client counts the game itself (GameActivity.showGameResults).
            server.pushTo(player.id(), map("cmd", "profile", "data", map("currency1", user.get("currency1"),
                    "games_profit", user.get("games_profit"))));
        }
        rooms.remove(room.id);
    }

    /** The user leaves the room: gone from a waiting room, marked exited in a running game. */
    void leave(long uid) {
        Room room = roomOf.remove(uid);
        if (room == null) {
            return;
        }
        if (room.state == 1) {
            room.players.remove(uid);
            room.broadcast(map("cmd", "user_exited", "id", uid));
            if (room.players.isEmpty()) {
                room.timer.cancel(false);
                rooms.remove(room.id);
            }
            return;
        }
        room.players.get(uid).state = 1;
        room.broadcast(map("cmd", "user_exited", "id", uid));
        if (room.players.values().stream().allMatch(p -> p.state == 1)) {
            finish(room, null);
        }
    }

    /** A dropped connection leaves a waiting room; in a running game the player may come back. */
    void disconnected(long uid) {
        Room room = roomOf.get(uid);
        if (room != null && room.state == 1) {
            leave(uid);
        } else if (room != null) {
            room.players.get(uid).state = 2;
            room.broadcast(map("cmd", "user_disconnect", "id", uid));
        }
    }

    private void useFeature(GameServer.Session s, JSONObject m) {
        long type = num(m.get("type"));
        Room room = roomOf.get(s.userId());
        Player player = room == null || room.state != 2 ? null : room.players.get(s.userId());
        boolean on = player != null && type >= 0 && type < FEATURE_PRICES.length
                && (player.features.contains(type) || (Long) s.user.get("currency2") >= FEATURE_PRICES[(int) type]);
        if (on && !player.features.contains(type)) {
            server.credit(s.user, "currency2", -FEATURE_PRICES[(int) type]);
            player.features.add(type);
            player.autoClosed = 0;
        }
        s.reply(m, map("cmd", "using_feature", "type", type, "status", on));
    }

    /** Invites a connected user to the inviter's waiting room; the guest gets "invited". */
    private void invite(GameServer.Session s, JSONObject m) {
        long target = num(m.get("user"));
        Room room = roomOf.get(s.userId());
        String code = room == null || room.state != 1 ? "internal"
                : server.sessionOf(target) == null ? "no_user"
                : roomOf.containsKey(target) ? "already_in_game"
                : !room.invited.add(target) ? "already" : null;
        if (code != null) {
            s.reply(m, map("cmd", "invite", "status", "fail", "code", code));
            return;
        }
        JSONObject data = room.options();
        data.putAll(map("id", room.id, "bet", room.bet, "srcId", s.userId(), "srcName", s.user.get("name"),
                "srcAvatar", s.user.get("avatar"), "url", server.wsUrl()));
        server.pushTo(target, map("cmd", "invited", "data", data));
        s.reply(m, map("cmd", "invite", "status", "ok"));
    }

    /**
     * A leaderboard, best first, of the users who played: by the profile's games_all or
     * games_profit, or with {@code week} by their games or coin deltas of the last 7 days.
     */
    private JSONArray top(String key, boolean week) {
        Map<Long, Long> counts = new HashMap<>();
        if (week) {
            for (JSONObject game : games) {
                if ((Long) game.get("dt") >= System.currentTimeMillis() - WEEK) {
                    counts.merge((Long) game.get("uid"), "games_all".equals(key) ? 1 : (Long) game.get("delta"), Long::sum);
                }
            }
        } else {
            for (JSONObject user : server.users.values()) {
                if ((Long) user.get("games_all") > 0) {
                    counts.put((Long) user.get("id"), (Long) user.get(key));
                }
            }
        }
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort(Comparator.comparing(id -> -counts.get(id)));
        JSONArray top = new JSONArray();
        for (Long id : ids.subList(0, Math.min(100, ids.size()))) {
            JSONObject user = server.users.get(id);
            top.add(map("id", id, "name", user.get("name"), "avatar", user.get("avatar"), "cnt", counts.get(id)));
        }
        return top;
    }
}
