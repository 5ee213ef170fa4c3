package auth2;

import android.os.IBinder;

/** Client-side proxy for the IAuthService interface. */
public final class AuthServiceProxy extends BaseServiceProxy implements AuthService {
	/**
	 * Uses the same descriptor string as AuthClient.
	 */
	AuthServiceProxy(IBinder binder) {
		super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
	}
}
