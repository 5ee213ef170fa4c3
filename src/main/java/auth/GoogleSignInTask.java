/*
 * Signs in with a Google account: the base task posts to the Google sign-in path with the
 * account's ID token sent as "access_token", then stores the returned profile and reports it to
 * the callback.
 */
package auth;

import android.app.Activity;

import app.http.HttpBaseCommand;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.ui.UIObjectErrCallback;

/**
 * Trades the ID token of a Google sign-in for the user's profile.
 */
public class GoogleSignInTask extends SignInTask {
    private final GoogleSignInAccount account;

    public GoogleSignInTask(GoogleSignInAccount account, Activity activity, UIObjectErrCallback<String, UserProfile> callback) {
        super("/auth/google/signin", callback);
        this.account = account;
    }

    @Override
    void post(HttpBaseCommand command) {
        command.post("access_token", account.getIdToken());
    }
}
