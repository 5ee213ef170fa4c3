package requests;

import android.preference.PreferenceManager;

import com.lorlemex.loto.app.ApplicationWrapper;

import org.json.simple.JSONArray;

import app.http.ApiCaller;

/**
 * Fetches the directory of game servers: [{ws, http}, ...]. The directory's origin is the setting
 * "net:serversOrigin", by default the fixed server the app names.
 */
public class ServerListRequest extends ApiCaller<JSONArray> {
    public ServerListRequest(ResponseCallback<JSONArray> callback) {
        // Read when the request is made, so a changed setting applies to the next request. The
        // origin takes no trailing slash, since the path begins with one.
        super(PreferenceManager.getDefaultSharedPreferences(ApplicationWrapper.getInstance())
                .getString("net:serversOrigin", "http://203.0.113.10:8092") + "/public/servers/", callback, Method.GET);
    }
}
