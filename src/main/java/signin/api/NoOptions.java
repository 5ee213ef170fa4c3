/*
 * Options type of the internal sign-in API; InternalClientBuilder casts its options argument to it
 * and calls its static createBundle.
 */
package signin.api;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

public final class NoOptions
  implements Api.ApiOptions
{

  @Override
  public final boolean equals(Object obj) {
    throw new NoSuchMethodError();
  }

  public static Bundle createBundle() {
    throw new NoSuchMethodError();
  }

  @Override
  public final int hashCode() {
    throw new NoSuchMethodError();
  }
}
