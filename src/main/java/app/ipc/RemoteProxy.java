package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface; every request carries descriptor so the stub's
 * enforceInterface accepts it.
 */
public class RemoteProxy implements IInterface {

  private final IBinder remote;
  private final String descriptor;


  /**
   * Construct the proxy with the remote interface at the specific interface name.
   */
  protected RemoteProxy(final IBinder remote, final String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return this.remote;
  }

  /**
   * Create the parcel for the request.
   *
   * @return Request parcel.
   */
  protected final Parcel newRequest() {
    // Create the parcel with the correct interface token.
    final Parcel data = Parcel.obtain();
    // The token must come first, before any arguments, to match enforceInterface on the receiving
    // side.
    data.writeInterfaceToken(this.descriptor);
    return data;
  }


  /**
   * Send the request to the remote service.
   *
   * @param requestCode Code.
   * @param request     Request parcel, will be emptied and recycled.
   * @return Reply parcel, remember to recycle.
   * @throws RemoteException
   */
  protected final Parcel transactAndRead(final int requestCode, final Parcel request)
      throws RemoteException {
    // Send the request to the remote server.
    final Parcel reply = Parcel.obtain();
    try {
      // Flags 0 make this a blocking two-way call, so reply is filled when transact returns.
      this.remote.transact(requestCode, request, reply, 0);

      // Rethrows any exception the remote side wrote into the reply.
      reply.readException();
    } catch (final RuntimeException e) {
      // Recycle since the caller won't get it.
      reply.recycle();
      throw e;
    } finally {
      // Recycle the request.
      request.recycle();
    }
    return reply;
  }

}
