package auth;

import app.http.HttpBaseCommand;
import app.user.UserSession;

import com.lorlemex.loto.util.auth.BaseStrategy;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.UIObjectErrCallback;

import net.garrobex.GameClient;

import org.json.simple.JSONObject;

/**
 * Trades a sign-in for the user's profile over HTTP: POST to the game server's sign-in path, which
 * answers {"status":"ok","profile":{...}} or {"status":..,"code":..}. The profile is stored before
 * the callback hears of it.
 */
public abstract class SignInTask implements BaseStrategy {
    private final String path;
    private final UIObjectErrCallback<String, UserProfile> callback;
    /**
     * Read once when the task is made; execute uses this value even if the server is switched
     * later.
     */
    String baseUrl = GameClient.getInstance().getHttpUrl();

    SignInTask(String path, UIObjectErrCallback<String, UserProfile> callback) {
        this.path = path;
        this.callback = callback;
    }

    /** Adds the sign-in's own parameters to the command and posts it. */
    abstract void post(HttpBaseCommand command);

    public void execute() {
        post(new HttpBaseCommand(baseUrl + path) {
            @Override
            public void onFailure(int status, JSONObject response) {
                // Status 0 means no answer at all: the next server origin is tried the next time.
                if (status == 0) {
                    GameClient.getInstance().switchHttpServer();
                    // ERR_NO_INET is reported for any request that got no answer at all.
                    callback.onError(ERR_NO_INET);
                } else if (response != null && response.get("code") != null) {
                    callback.onError((String) response.get("code"));
                } else {
                    // A reply without a code reports its status, e.g. a 500 gives "err500".
                    callback.onError("err" + status);
                }
            }

            @Override
            public void onSuccess(int status, JSONObject response) {
                // A reply without status "ok" reports its code, which can be null.
                if ("ok".equals(response.get("status"))) {
                    UserProfile profile = new UserProfile((JSONObject) response.get("profile"));
                    UserSession.saveProfile(profile);
                    callback.onSuccess(profile);
                } else {
                    callback.onError((String) response.get("code"));
                }
            }
        });
    }
}
