package auth2;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import auth.AuthApis;
import auth.AuthOptions;

public final class AuthClient extends com.google.android.gms.common.internal.GmsClient {

	private final Bundle extraArgs;

	public AuthClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, AuthOptions arguments,
	                  com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectedListener,
	                  com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		// The value 16 is passed unchanged to the superclass constructor.
		super(context, looper, 16, settings, connectedListener, connectionFailedListener);
		if (arguments != null) {
			// Any non-null options object throws, so callers must pass null.
			throw new NoSuchMethodError();
		}
		// The same empty Bundle is returned by every call to getGetServiceRequestExtraArgs().
		extraArgs = new Bundle();
	}

	/**
	 * Returns true only if the client settings give a non-empty account name
	 * and a non-empty set for the auth API.
	 */
	@Override
	public final boolean requiresSignIn() {
		com.google.android.gms.common.internal.ClientSettings settings = getClientSettings();
		return !TextUtils.isEmpty(settings.getAccountName())
		       && !settings.getApplicableScopes(AuthApis.API)
				.isEmpty();
	}

	/**
	 * Constructs a service interface proxy from the returned binder.
	 *
	 * @param binder
	 *            The returned binder.
	 */
	@Override
	protected final IInterface createServiceInterface(IBinder binder) {
		// A null binder gives a null interface.
		if (binder == null) {
			return null;
		}
		IInterface attachedServiceInterface =
				binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
		// A binder living in this process returns its own implementation; any other binder is
		// wrapped in a proxy.
		if (attachedServiceInterface instanceof AuthService) {
			return (AuthService)attachedServiceInterface;
		} else {
			return new AuthServiceProxy(binder);
		}
	}

	/**
	 * Returns the extra arguments to pass to the service.
	 */
	@Override
	protected final Bundle getGetServiceRequestExtraArgs() {
		return extraArgs;
	}

	/**
	 * Returns the service interface descriptor.
	 */
	@Override
	protected final String getServiceDescriptor() {
		// Must match the descriptor string used in createServiceInterface() and by AuthServiceProxy.
		return "com.google.android.gms.auth.api.internal.IAuthService";
	}

	/**
	 * Returns the action used to start the service.
	 */
	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.auth.service.START";
	}

	@Override
	public final int getMinApkVersion() {
		// Returns a fixed constant.
		return 12451000;
	}
}
