/*
 * Shared plumbing for binder proxies: newRequestParcel starts a request with the interface token,
 * and transact sends it and returns the reply.
 */
package remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base class for implementations of IInterface that want to be a BinderProxy.
 */
public class RemoteBinderProxy implements IInterface {
	private final IBinder binder;
	private final String descriptor;

	protected RemoteBinderProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return   this.binder;
	}

	protected final Parcel newRequestParcel() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(this.descriptor);
		return data;
	}

	/**
	 * Takes ownership of the request and always recycles it. On success the caller owns the reply
	 * and must recycle it; on a RuntimeException the reply is recycled before the exception is
	 * rethrown.
	 */
	protected final Parcel transact(int code, Parcel parcel) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			this.binder.transact(code, parcel, reply, 0);
			// Rethrows an exception the remote side wrote into the reply before any result is
			// read.
			reply.readException();
			return reply;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			parcel.recycle();
		}
	
	}
}
