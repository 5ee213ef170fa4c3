package signin.api;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a_2;

import signinclient.SignInClientImpl;

public final class SignIn {
    /**
     * Each API needs its own client key so the two registrations below stay distinct.
     */
    private static final a_2.g_2<SignInClientImpl> SIGN_IN_CLIENT_KEY = new a_2.g_2<>();
    private static final a_2.g_2<SignInClientImpl> INTERNAL_CLIENT_KEY = new a_2.g_2<>();
    public static final a_2.a_3<SignInClientImpl, SignInOptions> SIGN_IN_API = new SignInClientBuilder();
    private static final a_2.a_3<SignInClientImpl, NoOptions> INTERNAL_API = new InternalClientBuilder();

    static {
        new Scope("profile");
        new Scope("email");
        // Registers the public API under its name with its builder and key; the internal API
        // follows with its own.
        new a_2<>("SignIn.API", SIGN_IN_API, SIGN_IN_CLIENT_KEY);
        new a_2<>("SignIn.INTERNAL_API", INTERNAL_API, INTERNAL_CLIENT_KEY);
    }
}
