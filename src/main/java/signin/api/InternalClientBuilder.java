package signin.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.internal.c_2;

import signinclient.SignInClientImpl;

final class InternalClientBuilder
  extends Api.AbstractClientBuilder
{

  @Override
  public final Api.Client a(Context context, Looper looper, c_2 settings, Object obj, d_2.a_2 callbacks, d_2.b_2 listener) {
    NoOptions options = (NoOptions) obj;
    // createBundle always throws NoSuchMethodError, so building the internal client fails here.
    return new SignInClientImpl(context, looper, false, settings, NoOptions.createBundle(), callbacks, listener);
  }
}
