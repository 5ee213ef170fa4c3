package requests;

import org.json.simple.JSONArray;

import app.http.ApiCaller;

/**
 * Fetches the directory of game servers: [{ws, http}, ...].
 */
public class ServerListRequest extends ApiCaller<JSONArray> {
    public ServerListRequest(ResponseCallback<JSONArray> callback) {
        super("http://203.0.113.10:8092/public/servers/", callback, Method.GET);
    }
}
