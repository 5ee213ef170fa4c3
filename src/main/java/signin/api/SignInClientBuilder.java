/*
 * Builds the client for the public sign-in API, creating a SignInClientImpl with true as its flag.
 */
package signin.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.SignInClientImpl;

final class SignInClientBuilder
  extends Api.AbstractClientBuilder
{

  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object signInOptions, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
    SignInOptions options = (SignInOptions) signInOptions;
    // A null options argument falls back to DEFAULT_OPTIONS, so the client always receives a
    // non-null SignInOptions.
    SignInOptions signInOptions2 = options == null ? SignInOptions.DEFAULT_OPTIONS : options;
    return new SignInClientImpl(context, looper, true, settings, signInOptions2, callbacks, listener);
  }


}
