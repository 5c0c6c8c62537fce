/*
 * Rebuilds parcelables from marshalled byte arrays. Each array goes into a pooled Parcel, the
 * position is rewound, the given creator decodes it, and the parcel is recycled. The extra readers
 * fetch one byte array, or an ArrayList of them, from an Intent and run each through unmarshall.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.connect.Preconditions;

public final class ParcelableUtils {

    public static <T extends ProgressEvent> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        // Only the creator is checked here.
        Preconditions.checkNotNullReference(creator);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it must be rewound before
            // the creator can read from the start.
            parcel.setDataPosition(0);
            T crate = creator.createFromParcel(parcel);
            return crate;
        } finally {
            // Runs on success or exception, so the returned object must not keep using the parcel.
            parcel.recycle();
        }
    }

    // Each list element is stored as the marshalled bytes of one parcelable.
    @Deprecated
    public static <T extends ProgressEvent> ArrayList<T> readParcelableListExtra(Intent intent, String key,
                                                                                 Parcelable.Creator<T> creator) {
        // The cast is unchecked. An extra holding anything other than an ArrayList fails here with
        // a ClassCastException, and wrong element types fail later in unmarshall.
        ArrayList<byte[]> list = (ArrayList<byte[]>) intent.getSerializableExtra(key);
        if (list == null) {
            return null;
        } else {
            ArrayList<T> items = new ArrayList<>(list.size());
            for (int i = 0, size = list.size(); i < size; i++) {
                items.add(unmarshall(list.get(i), creator));
            }
            return items;
        }
    }

    public static <T extends ProgressEvent> T readParcelableExtra(Intent intent, String key,
                                                                  Parcelable.Creator<T> creator) {
        byte[] bytes = intent.getByteArrayExtra(key);
        // A missing extra yields null instead of an empty unmarshall.
        return bytes == null ? null : unmarshall(bytes, creator);
    }
}
