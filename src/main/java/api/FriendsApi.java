package api;

import org.json.simple.JSONArray;

import java.util.ArrayList;

import app.http.ApiCaller;
import app.user.UserSession;
import net.garrobex.GameClient;

/**
 * The friend relations over HTTP; each reply is the whole relation list, which is stored in
 * UserSession before the caller hears of it.
 */
public class FriendsApi {

    /**
     * Starts true, so the first sync always asks the server.
     */
    private static boolean isDirty = true;

    /**
     * Only a reload or an unsynced list reaches the server; otherwise the stored list is handed
     * over at once, on the calling thread.
     */
    public static void syncFriends(boolean reload, ApiCaller.ResponseCallback<ArrayList> callback) {
        if (isDirty || reload) {
            request("/api/userrelations/get", callback);
        } else {
            callback.onSuccess(UserSession.readRelations());
        }
    }

    public static void removeFriend(long target, ApiCaller.ResponseCallback<ArrayList> callback) {
        request("/api/userrelations/remove", callback, "target", "" + target);
    }

    /**
     * Refetches the list in the background; a failure leaves the stored list as it was.
     */
    public static void reload() {
        request("/api/userrelations/get", null);
    }

    private static void request(String path, final ApiCaller.ResponseCallback<ArrayList> callback, String... params) {
        new ApiCaller<JSONArray>(GameClient.getInstance().getHttpUrl() + path, new ApiCaller.ResponseCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray relations) {
                // Saved before isDirty clears and before the callback, so readRelations gives the
                // new list; a remove reply refreshes it too.
                UserSession.saveRelations(relations);
                isDirty = false;
                if (callback != null) {
                    callback.onSuccess(UserSession.readRelations());
                }
            }

            @Override
            public void onFailure(int status) {
                if (callback != null) {
                    callback.onFailure(status);
                }
            }
        }, ApiCaller.Method.POST, params);
    }
}
