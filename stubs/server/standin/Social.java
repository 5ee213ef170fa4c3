// Part of the stand-in game server (see GameServer): friendships, user search and profiles,
// private conversations, gifts, and the shared chat per language with complaints and moderation.
package standin;

import static standin.GameServer.list;
import static standin.GameServer.map;
import static standin.GameServer.num;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Social {
    static final long MAX_BAN_MINUTES = 60;
    static final List<String> CHAT_LANGS = List.of("ru", "en");
    static final int CHAT_KEPT = 100;
    static final int SEARCH_PAGE = 20;

    final GameServer server;
    /** Friendships by the pair "lower id:higher id": {users (the pair), initiator, state (confirmed), dt}. */
    private final Map<String, JSONObject> relations = new LinkedHashMap<>();
    private final Map<Long, JSONObject> conversations = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    /** Chat bans by user id: {until, reason}. */
    private final Map<Long, JSONObject> bans = new HashMap<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private long nextId = 1;

    Social(GameServer server) {
        this.server = server;
        server.api.put("/api/userrelations/get", (p, u) -> u == null ? null : relationsOf(u));
        server.api.put("/api/userrelations/remove", (p, u) -> {
            if (u == null) {
                return null;
            }
            relations.remove(pair((Long) u.get("id"), id(p.get("target"))));
            return relationsOf(u);
        });
        server.api.put("/api/friends/add", (p, u) -> u == null ? null : list(map("code", addFriend(u, id(p.get("id"))))));
        server.commands.put("friend_confirm", (s, m) -> {
            JSONObject relation = relations.get(pair(s.userId(), num(m.get("data"))));
            if (relation != null && num(relation.get("initiator")) != s.userId()) {
                relation.put("state", true);
            }
        });
        server.commands.put("search_user", this::search);
        server.commands.put("user_profile", (s, m) -> {
            JSONObject user = server.user(num(m.get("id")));
            s.reply(m, user == null ? map("cmd", "user_profile", "err", "no_user")
                    : map("cmd", "user_profile", "data", profile(user)));
        });
        server.commands.put("send_gift", this::sendGift);

        server.commands.put("conv_list", (s, m) -> {
            JSONArray data = new JSONArray();
            for (JSONObject conversation : conversations.values()) {
                if (((List<?>) conversation.get("users")).contains(s.userId())) {
                    data.add(map("id", conversation.get("id"), "users", conversation.get("users")));
                }
            }
            s.reply(m, map("cmd", "conv_list", "data", data));
        });
        server.commands.put("conv_read", this::readConversation);
        server.commands.put("conv_write", this::writeConversation);
        server.commands.put("conv_clear", (s, m) -> {
            JSONObject conversation = conversationOf(s, num(m.get("cid")));
            if (conversation != null) {
                ((List<?>) conversation.get("messages")).clear();
            }
            s.reply(m, conversation == null ? map("cmd", "conv_clear", "error", "no_conv")
                    : map("cmd", "conv_clear", "status", "ok"));
        });

        for (String lang : CHAT_LANGS) {
            chats.put(lang, new ArrayList<>());
        }
        server.commands.put("chat_langs", (s, m) -> s.reply(m, map("cmd", "chat_langs", "data", list(CHAT_LANGS.toArray()))));
        server.commands.put("chat_load", (s, m) -> {
            s.chatLang = (String) m.get("lang");
            s.reply(m, map("cmd", "chat_load", "data", list(chats.getOrDefault(s.chatLang, List.of()).toArray())));
        });
        server.commands.put("chat_msg", this::chatMessage);
        server.commands.put("chat_complaint", this::chatComplaint);
        server.commands.put("complaint", (s, m) -> {
            long target = num(m.get("destId"));
            if (server.user(target) == null || target == s.userId()) {
                s.reply(m, map("cmd", "complaint", "err", target == s.userId() ? "err_self" : "no_user"));
                return;
            }
            complaints.add(map("uid", s.userId(), "destId", target, "reason", m.get("reason")));
            s.reply(m, map("cmd", "complaint", "data", true));
        });
        server.commands.put("c_cl", (s, m) -> {
            if (moderating(s, m)) {
                boolean known = chats.containsKey(s.chatLang);
                if (known) {
                    chats.get(s.chatLang).clear();
                }
                s.reply(m, known ? map("cmd", "c_cl") : map("cmd", "c_cl", "e", "no_chat"));
            }
        });
        server.commands.put("c_bl", (s, m) -> {
            if (moderating(s, m)) {
                JSONArray banned = new JSONArray();
                for (Map.Entry<Long, JSONObject> ban : bans.entrySet()) {
                    long minutes = ((Long) ban.getValue().get("until") - System.currentTimeMillis() + 59999) / 60000;
                    if (minutes > 0) {
                        banned.add(map("i", ban.getKey(), "n", server.user(ban.getKey()).get("name"),
                                "c", minutes + " min, " + ban.getValue().get("reason")));
                    }
                }
                s.reply(m, map("cmd", "c_bl", "d", banned));
            }
        });
        server.commands.put("c_rb", (s, m) -> {
            if (moderating(s, m)) {
                s.reply(m, bans.remove(num(m.get("i"))) == null ? map("cmd", "c_rb", "e", "no_ban") : map("cmd", "c_rb"));
            }
        });
        server.api.put("/assets/stickers/v2.json", (p, u) -> {
            JSONArray items = new JSONArray();
            for (int i = 1; i <= 8; i++) {
                items.add("/assets/img/sticker" + i + ".png");
            }
            return map("v", 1L, "data", list(map("currency", 1L, "price", 0L, "label", "0", "items", items)));
        });
    }

    /** The ban reasons a moderator picks from, as the profile's mdOpts.cbr. */
    static JSONArray banReasons() {
        return list(map("id", "spam", "label", "Spam"), map("id", "abuse", "label", "Abuse"));
    }

    /** A user id the HTTP client sent as text. */
    private static long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The two users of a friendship or conversation, lower id first. */
    private static JSONArray members(long a, long b) {
        return list(Math.min(a, b), Math.max(a, b));
    }

    private static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static boolean friendshipDisabled(JSONObject user) {
        JSONObject cfg = (JSONObject) user.get("cfg");
        return cfg != null && Boolean.TRUE.equals(cfg.get("friendshipDisabled"));
    }

    /** The public profile with what the client reads of it besides: online, friendshipDisabled. */
    JSONObject profile(JSONObject user) {
        JSONObject profile = GameServer.publicProfile(user);
        profile.put("online", server.sessionOf((Long) user.get("id")) != null);
        profile.put("friendshipDisabled", friendshipDisabled(user));
        return profile;
    }

    private JSONArray relationsOf(JSONObject user) {
        long uid = (Long) user.get("id");
        JSONArray out = new JSONArray();
        for (JSONObject relation : relations.values()) {
            List<?> pair = (List<?>) relation.get("users");
            if (pair.contains(uid)) {
                JSONObject friend = server.user((Long) pair.get(pair.get(0).equals(uid) ? 1 : 0));
                out.add(map("id", friend.get("id"), "name", friend.get("name"), "avatar", friend.get("avatar"),
                        "state", relation.get("state"), "initiator", relation.get("initiator"), "dt", relation.get("dt")));
            }
        }
        return out;
    }

    /**
     * Codes as the clients read them: 1 confirmed a request the other user made, 2 request sent,
     * 3 already asked or friends, 4 refused (no such user, oneself, or requests disabled).
     */
    private long addFriend(JSONObject user, long target) {
        long uid = (Long) user.get("id");
        JSONObject other = server.user(target);
        JSONObject relation = relations.get(pair(uid, target));
        if (other == null || target == uid) {
            return 4;
        } else if (relation != null && !(Boolean) relation.get("state") && num(relation.get("initiator")) == target) {
            relation.put("state", true);
            return 1;
        } else if (relation != null) {
            return 3;
        } else if (friendshipDisabled(other)) {
            return 4;
        }
        relations.put(pair(uid, target), map("users", members(uid, target), "initiator", uid, "state", false,
                "dt", System.currentTimeMillis()));
        return 2;
    }

    /** Names containing the query, newest users first, a page below {@code lastId} when given. */
    private void search(GameServer.Session s, JSONObject m) {
        String query = String.valueOf(m.get("data")).trim().toLowerCase();
        long below = m.containsKey("lastId") ? num(m.get("lastId")) : Long.MAX_VALUE;
        List<Long> ids = new ArrayList<>(server.users.keySet());
        ids.sort((a, b) -> Long.compare(b, a));
        JSONArray found = new JSONArray();
        for (Long id : ids) {
            JSONObject user = server.user(id);
            if (!query.isEmpty() && id < below && id != s.userId() && found.size() < SEARCH_PAGE
                    && String.valueOf(user.get("name")).toLowerCase().contains(query)) {
                found.add(profile(user));
            }
        }
        s.reply(m, map("cmd", "search_user", "data", found));
    }

    private JSONObject conversationOf(GameServer.Session s, long cid) {
        JSONObject conversation = conversations.get(cid);
        return conversation != null && ((List<?>) conversation.get("users")).contains(s.userId()) ? conversation : null;
    }

    /** The conversation by its id, else the one with uid2, made when there is none yet; newest first. */
    private void readConversation(GameServer.Session s, JSONObject m) {
        JSONObject conversation = conversationOf(s, num(m.get("cid")));
        long other = num(m.get("uid2"));
        for (JSONObject existing : conversations.values()) {
            if (conversation == null && existing.get("users").equals(members(s.userId(), other))) {
                conversation = existing;
            }
        }
        if (conversation == null && (server.user(other) == null || other == s.userId())) {
            s.reply(m, map("cmd", "conv_read", "error", "no_user"));
            return;
        }
        if (conversation == null) {
            conversation = map("id", nextId++, "users", members(s.userId(), other),
                    "messages", new ArrayList<JSONObject>());
            conversations.put((Long) conversation.get("id"), conversation);
        }
        JSONArray messages = list(((List<?>) conversation.get("messages")).toArray());
        java.util.Collections.reverse(messages);
        s.reply(m, map("cmd", "conv_read", "data", map("id", conversation.get("id"), "data", messages)));
    }

    private void writeConversation(GameServer.Session s, JSONObject m) {
        JSONObject conversation = conversationOf(s, num(m.get("cid")));
        String content = (String) m.get("content");
        if (conversation == null || content == null || content.trim().isEmpty()) {
            s.reply(m, map("cmd", "conv_write", "error", conversation == null ? "no_conv" : "empty"));
            return;
        }
        JSONObject message = map("id", nextId++, "cid", conversation.get("id"), "uid", s.userId(),
                "userName", s.user.get("name"), "dt", GameServer.isoTime(System.currentTimeMillis()), "content", content);
        ((List<JSONObject>) conversation.get("messages")).add(message);
        s.reply(m, map("cmd", "conv_write", "data", message));
        for (Object uid : (List<?>) conversation.get("users")) {
            if ((Long) uid != s.userId()) {
                server.pushTo((Long) uid, map("cmd", "conv_write", "data", message));
            }
        }
    }

    /** Moves coins (type 1) or crystals (type 2) to another user. */
    private void sendGift(GameServer.Session s, JSONObject m) {
        long count = num(m.get("count"));
        long type = num(m.get("type"));
        JSONObject target = server.user(num(m.get("id")));
        String currency = "currency" + type;
        String err = count <= 0 || (type != 1 && type != 2) ? "format"
                : target == null ? "ENUSR"
                : target == s.user ? "err_self"
                : (Long) s.user.get(currency) < count ? "EBNEC" : null;
        if (err != null) {
            s.reply(m, map("cmd", "send_gift", "err", err));
            return;
        }
        // The giver is not told: the client takes the gift off its coins itself (SendGiftDialog).
        s.user.put(currency, (Long) s.user.get(currency) - count);
        server.credit(target, currency, count);
        s.reply(m, map("cmd", "send_gift", "status", "ok"));
    }

    private void chatMessage(GameServer.Session s, JSONObject m) {
        JSONObject ban = bans.get(s.userId());
        if (ban != null && (Long) ban.get("until") > System.currentTimeMillis()) {
            s.push(map("cmd", "rt_message", "text", "You may not write in the chat for "
                    + (((Long) ban.get("until") - System.currentTimeMillis()) / 60000 + 1) + " min"));
            return;
        }
        String lang = (String) m.get("lang");
        String content = (String) m.get("content");
        if (!chats.containsKey(lang) || ((content == null || content.trim().isEmpty()) && m.get("attachment") == null)) {
            return;
        }
        s.chatLang = lang;
        // "id" is the sender, as the older clients' ChatMessage reads it.
        JSONObject message = map("id", s.userId(), "uid", s.userId(), "name", s.user.get("name"),
                "avatar", s.user.get("avatar"), "content", content, "dt", GameServer.isoTime(System.currentTimeMillis()));
        if (m.get("attachment") != null) {
            message.put("attachment", m.get("attachment"));
        }
        List<JSONObject> chat = chats.get(lang);
        chat.add(message);
        if (chat.size() > CHAT_KEPT) {
            chat.remove(0);
        }
        for (GameServer.Session session : server.sessions.values()) {
            if (lang.equals(session.chatLang)) {
                session.push(map("cmd", "chat_msg", "data", message));
            }
        }
    }

    /** A complaint against a chat user; from a moderator with a time, a ban for that many seconds. */
    private void chatComplaint(GameServer.Session s, JSONObject m) {
        long target = num(m.get("user"));
        long seconds = Math.min(num(m.get("time")), MAX_BAN_MINUTES * 60);
        JSONObject ban = bans.get(s.userId());
        String status = target == s.userId() ? "err_self"
                : ban != null && (Long) ban.get("until") > System.currentTimeMillis() ? "blocked" : "accepted";
        if ("accepted".equals(status) && s.user.containsKey("_md") && seconds > 0 && server.user(target) != null) {
            String reason = String.valueOf(m.get("r"));
            for (Object option : banReasons()) {
                if (reason.equals(((JSONObject) option).get("id"))) {
                    reason = (String) ((JSONObject) option).get("label");
                }
            }
            bans.put(target, map("until", System.currentTimeMillis() + seconds * 1000, "reason", reason));
        } else if ("accepted".equals(status)) {
            complaints.add(map("uid", s.userId(), "user", target, "r", m.get("r")));
        }
        s.reply(m, map("cmd", "chat_complaint", "status", status));
    }

    /** Moderation is for users with the "_md" flag; others get {e: "denied"}. */
    private static boolean moderating(GameServer.Session s, JSONObject m) {
        if (!s.user.containsKey("_md")) {
            s.reply(m, map("cmd", m.get("cmd"), "e", "denied"));
        }
        return s.user.containsKey("_md");
    }
}
