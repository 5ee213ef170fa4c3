package app.ipc;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {

  static {
    // Looks up this class's loader once; the result is not used.
    ParcelUtils.class.getClassLoader();
  }

  private ParcelUtils() {

  }

  public static void writeBoolean(final Parcel out, final boolean in) {
    // Booleans travel as an int: 1 for true, 0 for false.
    out.writeInt(in ? 1 : 0);
  }

  /**
   * Utility method to write any {@link IInterface} to a parcel.
   */
  public static void writeInterface(final Parcel out, final IInterface in) {
    if (in == null) {
      // A null interface goes out as a null binder, so the reader also gets null.
      out.writeStrongBinder(null);
    } else {
      out.writeStrongBinder(in.asBinder());
    }
  }

  public static <T extends Parcelable> T readParcelable(
      final Parcel parcel,
      final Parcelable.Creator<T> creator
  ) {
    // Is the value null?
    final int present = parcel.readInt();
    // Expects an int flag ahead of the object: 0 means null with nothing after it, and any other
    // value means an object follows.
    if (present == 0) {
      return null;
    }

    return creator.createFromParcel(parcel);
  }

}
