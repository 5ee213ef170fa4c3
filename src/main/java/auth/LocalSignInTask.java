package auth;

import android.app.Activity;

import app.http.HttpBaseCommand;

import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.UIObjectErrCallback;

/**
 * Makes a guest account from a nickname and the URL of a built-in avatar.
 */
public class LocalSignInTask extends SignInTask {
    private final String name;
    private final String avatarUrl;

    public LocalSignInTask(String name, String avatarUrl, Activity activity, UIObjectErrCallback<String, UserProfile> callback) {
        super("/auth/local/signin", callback);
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    @Override
    void post(HttpBaseCommand command) {
        // Sent as name and value pairs to the same path LocalV2SignInTask uses, which sends a
        // photo instead of an avatar.
        command.post("name", name, "avatar", avatarUrl);
    }
}
