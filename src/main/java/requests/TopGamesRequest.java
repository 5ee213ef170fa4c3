package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;
import net.garrobex.GameClient;

/**
 * The all-time top players by games played. [{id, name, avatar, cnt}, ...]
 */
public class TopGamesRequest extends ApiCaller<JSONArray> {
    public TopGamesRequest(ResponseCallback<JSONArray> callback) {
        // Built against the current game server's HTTP URL and sent as POST.
        super(GameClient.getInstance().getHttpUrl() + "/api/top/games", callback, Method.POST);
    }
}
