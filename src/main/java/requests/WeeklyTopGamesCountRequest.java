package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;
import net.garrobex.GameClient;

/**
 * This week's top players by coins won. [{id, name, avatar, cnt}, ...]
 */
public class WeeklyTopGamesCountRequest extends ApiCaller<JSONArray> {
    public WeeklyTopGamesCountRequest(ResponseCallback<JSONArray> callback) {
        // Built against the current game server's HTTP URL. Unlike the all-time lists, it is sent
        // as GET.
        super(GameClient.getInstance().getHttpUrl() + "/api/top/week/reward", callback, Method.GET);
    }
}
