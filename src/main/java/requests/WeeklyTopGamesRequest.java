package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;
import net.garrobex.GameClient;

/**
 * This week's top players by games played. [{id, name, avatar, cnt}, ...]
 */
public class WeeklyTopGamesRequest extends ApiCaller<JSONArray> {
    public WeeklyTopGamesRequest(ResponseCallback<JSONArray> callback) {
        // The URL is built once, from the HTTP host GameClient holds when the request is made.
        super(GameClient.getInstance().getHttpUrl() + "/api/top/week/games", callback, Method.GET);
    }
}
