/*
 * Pairs the Google account from a sign-in attempt with its Status and returns them through
 * SignInResult's getters.
 */
package signin.result;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import results.SignInResult;

public class SignInResultImpl
        implements SignInResult {

    private GoogleSignInAccount account;
    private Status status;

    public SignInResultImpl(GoogleSignInAccount googleSignInAccount, @RecentlyNonNull Status status) {
        this.account = googleSignInAccount;
        this.status = status;
    }

    @RecentlyNullable
    public GoogleSignInAccount getAccount() {
        return this.account;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }
}
