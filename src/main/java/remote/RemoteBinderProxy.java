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

	protected RemoteBinderProxy(IBinder iBinder, String str) {
		this.binder = iBinder;
		this.descriptor = str;
	}

	@Override
	public IBinder asBinder() {
		return   this.binder;
	}

	protected final Parcel newRequestParcel() {
		Parcel obtain = Parcel.obtain();
		obtain.writeInterfaceToken(this.descriptor);
		return obtain;
	}

	/**
	 * Sends the request and returns the reply parcel, which the caller must recycle. The request
	 * parcel is always recycled here, so callers must not reuse it after this call.
	 */
	protected final Parcel transact(int i, Parcel parcel) throws RemoteException {
		Parcel obtain = Parcel.obtain();
		try {
			this.binder.transact(i, parcel, obtain, 0);
			// Rethrows any exception the remote side wrote into the reply before the caller reads
			// results.
			obtain.readException();
			return obtain;
		} catch (RuntimeException e) {
			// On a runtime failure the reply is recycled before rethrowing, so the caller never
			// gets a parcel it would have to free.
			obtain.recycle();
			throw e;
		} finally {
			parcel.recycle();
		}
	
	}
}
