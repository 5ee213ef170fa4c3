package auth2;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Holds a binder for an IInterface implementation; the descriptor argument is not stored.
 */
public class BaseServiceProxy implements IInterface {

	/** The underlying {@link IBinder} hosting the remote interface. */
	private final IBinder binder;

	/**
	 * Constructs a new {@link BaseServiceProxy}.
	 *
	 * @param binder
	 *            The {@link IBinder} hosting the remote interface that will
	 *            receive requests proxied via this class.
	 */
	protected BaseServiceProxy(IBinder binder, String descriptor) {
		this.binder = binder;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}
}
