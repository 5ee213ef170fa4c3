package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;
import app.user.UserSession;

/**
 * Fetches the directory of game servers: [{ws, http}, ...]. The setting "net:serversList" points
 * it at another directory than the fixed one.
 */
public class ServerListRequest extends ApiCaller<JSONArray> {
    public ServerListRequest(ResponseCallback<JSONArray> callback) {
        super(UserSession.readString("net:serversList") != null ? UserSession.readString("net:serversList")
                : "http://203.0.113.10:8092/public/servers/", callback, Method.GET);
    }
}
