package auth;

import android.app.Activity;

import app.http.HttpBaseCommand;

import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.UIObjectErrCallback;

/**
 * Makes a guest account from a nickname and an own photo, sent as the multipart part "file".
 */
public class LocalV2SignInTask extends SignInTask {
    private final String name;
    private final String photoPath;

    public LocalV2SignInTask(String name, String photoPath, Activity activity, UIObjectErrCallback<String, UserProfile> callback) {
        super("/auth/local/signin", callback);
        this.name = name;
        this.photoPath = photoPath;
    }

    /**
     * Replaces the origin taken from GameClient when the task was made; it has effect only if
     * called before execute.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    void post(HttpBaseCommand command) {
        // The photo is added as part "file" before the name goes in with the posting call.
        command.addFileParam("file", photoPath);
        command.post("name", name);
    }
}
