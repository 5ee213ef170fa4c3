/*
 * Client contract that adds callback registration and disconnection to Api.Client for sign-in
 * clients.
 */
package signin.api;

import com.google.android.gms.common.api.Api;

import signinclient.SignInCallbacks;

public interface SignInClient extends Api.Client {

    void addCallbacks(SignInCallbacks callback);

    void disconnect();

}
