/*
 * Base Binder stub that registers itself under a descriptor and routes incoming transactions.
 * Codes above LAST_CALL_TRANSACTION go first to Binder's own handling. User codes must carry a
 * matching interface token, and enforceInterface throws if they don't. Any code still unhandled
 * falls through to onCustomTransact, which returns false here for subclasses to override.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

  /**
   * Construct the stub at attach it to the interface.
   */
  protected RemoteStub(final String className) {
    // Attaching under className lets queryLocalInterface hand back this object directly to callers
    // in the same process.
    this.attachInterface(this, className);
  }

  /*
   * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
   */
  @Override
  public boolean onTransact(final int code, final Parcel data,
                            final Parcel reply, final int flags) throws RemoteException {
    boolean answer = false;

    if (code > IBinder.LAST_CALL_TRANSACTION) {
      answer = super.onTransact(code, data, reply, flags);

    } else {
      data.enforceInterface(this.getInterfaceDescriptor());
    }

    if (!answer) {
      answer = this.onCustomTransact(code, data, reply, flags);
    }

    return answer;
  }

  /*
   * @see android.os.IInterface#asBinder()
   */
  @Override
  public IBinder asBinder() {
    return this;
  }

  protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) { return false; }

}
