/*
 * Turns an IBinder into an AdvertisingIdService. A local object that implements the interface is
 * returned directly; otherwise calls go through a new AdvertisingIdServiceProxy. A null binder
 * yields null.
 */
package remote;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub
        extends BinderStub implements AdvertisingIdService
{
    public static AdvertisingIdService asInterface(IBinder binder) {
        if(binder == null) {
            return  null;
        }

        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if(local instanceof AdvertisingIdService) {
            return (AdvertisingIdService)local;
        }

        return  new AdvertisingIdServiceProxy(binder);
    }
}
