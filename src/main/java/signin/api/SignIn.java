/*
 * Holds the builders and client keys for two sign-in APIs. The public SIGN_IN_API builds clients
 * from SignInOptions, and the private internal builder builds them from NoOptions. Each builder is
 * paired with its own ClientKey when the class loads.
 */
package signin.api;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Api;

import signinclient.SignInClientImpl;

public final class SignIn {
    private static final Api.ClientKey<SignInClientImpl> SIGN_IN_CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new Api.ClientKey<>();
    public static final Api.AbstractClientBuilder<SignInClientImpl, SignInOptions> SIGN_IN_API = new SignInClientBuilder();
    private static final Api.AbstractClientBuilder<SignInClientImpl, NoOptions> INTERNAL_API = new InternalClientBuilder();

    static {
        new Scope("profile");
        new Scope("email");
        new Api<>("SignIn.API", SIGN_IN_API, SIGN_IN_CLIENT_KEY);
        new Api<>("SignIn.INTERNAL_API", INTERNAL_API, INTERNAL_CLIENT_KEY);
    }
}
