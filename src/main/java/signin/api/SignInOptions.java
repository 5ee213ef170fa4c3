/*
 * Sign-in options for the public sign-in API, passed as an Api.ApiOptions value. The constructor
 * takes profile, email, account, server and timestamp settings but stores none of them, so no
 * field takes part in equals or hashCode.
 */
package signin.api;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Api;

import hashing.HashUtil;

public final class SignInOptions
  implements Api.ApiOptions
{

    /**
     * Fallback used by SignInClientBuilder when no options are given; it is built with every flag
     * false and every string and timestamp null.
     */
    @RecentlyNonNull
    public static final SignInOptions DEFAULT_OPTIONS;


    static {
        new Builder();
        DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    private SignInOptions(boolean requestProfile, boolean requestEmail, String accountName, boolean useSmartlock, String serverClientId, String idToken, boolean serverAuth, Long timestampOfSuccessfulSignIn, Long timestampOfUnsuccessfulSignIn) {
        // The option values are not kept; all instances compare equal.
    }

    @Override
    public final boolean equals(Object o) {
      SignInOptions signInOptions;
        if (o == this) {
          return true;
        }
        if (!(o instanceof SignInOptions)) {
          return false;
        }
        signInOptions = (SignInOptions)o;
        return HashUtil.equal(null, null) && HashUtil.equal(null, null) && HashUtil.equal(null, null) && HashUtil.equal(null, null) && HashUtil.equal(null, null);
    }

    @Override
    public final int hashCode() {
      // The hashed array holds only constants, so every instance yields the same hash code.
      Object[] objectArray = new Object[9];
      objectArray[0] = Boolean.FALSE;
      objectArray[1] = Boolean.FALSE;
      objectArray[2] = null;
      objectArray[3] = Boolean.FALSE;
      objectArray[4] = Boolean.FALSE;
      objectArray[5] = null;
      objectArray[6] = null;
      objectArray[7] = null;
      objectArray[8] = null;
      return HashUtil.hash(objectArray);
    }



    public static final class Builder {
    }
}
