/*
 * Binder interface that reads the advertising id and the limit-ad-tracking flag and sets that
 * flag; every call can throw RemoteException.
 */
package remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean  isLimitAdTrackingEnabled()throws RemoteException;

	String getId()throws RemoteException;

	boolean setLimitAdTrackingEnabled(boolean enabled)throws RemoteException;
}
