/*
 * Client-side proxy that turns each AdvertisingIdService call into one binder transaction. It
 * builds a request headed by the interface token, sends it with a fixed code, reads the reply and
 * recycles it. The codes 1, 2 and 6 and the reply layouts must match the remote service.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy
        extends RemoteBinderProxy implements AdvertisingIdService
{

    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }



    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        // transact has already recycled the request, so only the reply is left to recycle here.
        Parcel parcel = this.transact(6, this.newRequestParcel());
        boolean flag = ParcelHelper.readBoolean(parcel);
        parcel.recycle();
        return flag;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = this.transact(1, this.newRequestParcel());
        String str = parcel.readString();
        parcel.recycle();
        return str;
    }

    @Override
    public final boolean setLimitAdTrackingEnabled(boolean z) throws RemoteException {
        Parcel parcel = this.newRequestParcel();
        ParcelHelper.writeBoolean(parcel, true);
        // transact recycles the request parcel, so from this line on parcel refers to the reply.
        parcel = this.transact(2, parcel);
        z = ParcelHelper.readBoolean(parcel);
        parcel.recycle();
        return z;
    }
}
