package auth;

import android.app.Activity;

import app.http.HttpBaseCommand;

import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.UIObjectErrCallback;

/**
 * Trades a VK access token and the VK user id for the user's profile.
 */
public class VkSignInTask extends SignInTask {
    private final String accessToken;
    private final String userId;

    public VkSignInTask(String accessToken, Activity activity, String userId, UIObjectErrCallback<String, UserProfile> callback) {
        // The path is relative; the callback gets either the profile or an error string.
        super("/auth/vk/signin", callback);
        this.accessToken = accessToken;
        this.userId = userId;
    }

    @Override
    void post(HttpBaseCommand command) {
        // The token and the VK user id go as key-value pairs named access_token and userId. The
        // names differ in style and are sent exactly as written.
        command.post("access_token", accessToken, "userId", userId);
    }
}
