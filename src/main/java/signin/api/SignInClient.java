package signin.api;

import com.google.android.gms.common.api.a_2;

import signinclient.SignInCallbacks;

/**
 * Client contract adding callback registration and disconnect.
 */
public interface SignInClient extends a_2.f_2 {

    void addCallbacks(SignInCallbacks callback);

    void disconnect();

}
