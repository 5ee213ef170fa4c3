package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;
import net.garrobex.GameClient;

/**
 * The all-time top players by coins won. [{id, name, avatar, cnt}, ...]
 */
public class TopGamesCountRequest extends ApiCaller<JSONArray> {
    public TopGamesCountRequest(ResponseCallback<JSONArray> callback) {
        // Built against the current game server's HTTP URL and sent as POST.
        super(GameClient.getInstance().getHttpUrl() + "/api/top/reward", callback, Method.POST);
    }
}
