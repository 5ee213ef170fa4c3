// Part of the stand-in game server (see GameServer): what the billing and badge screens ask for,
// the daily gift, rewards for watched ads and partner apps, and badges bought with coins or crystals.
package standin;

import static standin.GameServer.list;
import static standin.GameServer.map;
import static standin.GameServer.num;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Billing {
    static final long DAILY_GIFT = 100;
    static final long DAY = 24L * 3600 * 1000;
    /** Ad rewards by the type the client reports: 1 coins, 2 crystals, 3 (a rewarded video) coins. */
    static final long AD_COINS = 100;
    static final long AD_CRYSTALS = 1;
    static final long PARTNER_APP_CRYSTALS = 10;
    static final String UNO_PACKAGE = "com.lorlemex.gdxug";

    final GameServer server;
    private final Map<Long, Long> lastDailyGift = new HashMap<>();
    private final Set<String> partnerRewards = new HashSet<>();
    /** The badges on sale; currency 1 is coins, 2 crystals; ttl in days. */
    private final JSONArray badges = list(
            map("id", 1L, "currency", 1L, "price", 500L, "ttl", 30L, "label", "Bronze", "url", "/assets/img/badge1.png"),
            map("id", 2L, "currency", 1L, "price", 2000L, "ttl", 30L, "label", "Silver", "url", "/assets/img/badge2.png"),
            map("id", 3L, "currency", 2L, "price", 5L, "ttl", 30L, "label", "Gold", "url", "/assets/img/badge3.png"));

    Billing(GameServer server) {
        this.server = server;
        server.commands.put("bdayly_gift", (s, m) -> {
            long now = System.currentTimeMillis();
            if (now - lastDailyGift.getOrDefault(s.userId(), 0L) < DAY) {
                s.reply(m, map("cmd", "bdayly_gift", "status", "error", "code", "WAIT1DAY"));
                return;
            }
            lastDailyGift.put(s.userId(), now);
            s.user.put("currency1", (Long) s.user.get("currency1") + DAILY_GIFT);
            // The value is the new balance, not the gift; the client sets it, so no profile push.
            s.reply(m, map("cmd", "bdayly_gift", "status", "ok", "value", s.user.get("currency1")));
        });
        server.commands.put("bad_seen", (s, m) -> {
            long type = num(m.get("type"));
            if (type < 1 || type > 3) {
                s.reply(m, map("cmd", "bad_seen", "status", "error", "type", type));
                return;
            }
            long value = type == 2 ? AD_CRYSTALS : AD_COINS;
            String currency = type == 2 ? "currency2" : "currency1";
            // The client adds the value of types 1 and 2 itself; a rewarded video's it reads from
            // the profile push.
            if (type == 3) {
                server.credit(s.user, currency, value);
            } else {
                s.user.put(currency, (Long) s.user.get(currency) + value);
            }
            s.reply(m, map("cmd", "bad_seen", "status", "ok", "type", type, "value", value));
        });
        server.commands.put("partner_app_installed", (s, m) -> {
            String pkg = m.get("pkg") == null ? UNO_PACKAGE : (String) m.get("pkg");
            if (partnerRewards.add(s.userId() + ":" + pkg)) {
                // Answered before the balance push: the client adds the 10 to its profile itself,
                // and the push then sets the same total.
                s.reply(m, map("cmd", "partner_app_installed", "status", "ok", "pkg", pkg));
                server.credit(s.user, "currency2", PARTNER_APP_CRYSTALS);
            }
        });
        // Wrapped as every answer of the client's ApiCaller is.
        server.api.put("/assets/badges.json", (p, u) -> badges);
        server.commands.put("buy_badge", (s, m) -> {
            JSONObject badge = null;
            for (Object item : badges) {
                if (num(((JSONObject) item).get("id")) == num(m.get("id"))) {
                    badge = (JSONObject) item;
                }
            }
            String currency = badge == null ? null : "currency" + badge.get("currency");
            if (badge == null || (Long) s.user.get(currency) < (Long) badge.get("price")) {
                s.reply(m, map("cmd", "buy_badge", "err", badge == null ? "no_item" : "EBNEC"));
                return;
            }
            s.user.put("badge", server.httpUrl() + badge.get("url"));
            s.user.put("badgeid", badge.get("id"));
            server.credit(s.user, currency, -(Long) badge.get("price"));
            s.push(map("cmd", "profile", "data", map("badge", s.user.get("badge"))));
            s.reply(m, map("cmd", "buy_badge", "id", badge.get("id")));
        });
    }
}
