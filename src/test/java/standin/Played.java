package standin;

/**
 * Finished games as the stand-in records them at a game's end (the player's totals and one record
 * of the day), for the screens that list what was played.
 */
public class Played {
    /**
     * Records the game daysAgo days back: 2 gives now minus 172,800,000 ms. Holds the server's
     * lock while changing its data.
     */
    public static void game(GameServer server, long userId, long delta, int daysAgo) {
        synchronized (server) {
            org.json.simple.JSONObject user = server.user(userId);
            user.put("games_all", (Long) user.get("games_all") + 1);
            user.put("games_profit", (Long) user.get("games_profit") + delta);
            server.rooms.games.add(GameServer.map("uid", userId, "delta", delta,
                    "dt", System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000));
        }
    }
}
