package app.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import parcel.ParcelReader;

public final class MessageCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // readHeader returns the end position of this object's data. The loop reads fields until
        // the parcel position reaches it.
        int end = ParcelReader.readHeader(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int readHeader = ParcelReader.readFieldHeader(parcel);
            // Only field 2 holds the bundle, and every other field is skipped. If field 2 is
            // absent, the message is built from a null bundle.
            if (ParcelReader.getFieldId(readHeader) != 2) {
                ParcelReader.skipField(parcel, readHeader);
            } else {
                bundle = ParcelReader.readBundle(parcel, readHeader);
            }
        }
        ParcelReader.finishHeader(parcel, end);
        return new RemoteMessage(bundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RemoteMessage[i];
    }
}
