/*
 * Builds the sign-in client for the internal API. The options argument is cast to NoOptions, and a
 * SignInClientImpl is created with false as its flag and a Bundle from NoOptions.createBundle() in
 * place of sign-in options.
 */
package signin.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.SignInClientImpl;

final class InternalClientBuilder
  extends Api.AbstractClientBuilder
{

  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object noOptions, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
    NoOptions options = (NoOptions) noOptions;
    return new SignInClientImpl(context, looper, false, settings, NoOptions.createBundle(), callbacks, listener);
  }
}
