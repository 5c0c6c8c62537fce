/*
 * Rebuilds a LatLngBounds from a parcel, reading the two corner points as nested LatLng
 * parcelables through LatLng.CREATOR.
 */
package app.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.parcel.ParcelReader;

public final class LatLngBoundsCreator implements Parcelable.Creator {
    public LatLngBoundsCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        LatLng southwest = null;
        LatLng northeast = null;
        while (in.dataPosition() < end) {
            // Despite its name, this holds the whole field header. getFieldId extracts the id used
            // for dispatch, and the readers take the full header.
            int fieldId = ParcelReader.readRawInt(in);
            switch (ParcelReader.getFieldId(fieldId)) {
                case 2: {
                    southwest = ParcelReader.readParcelable(in, fieldId, LatLng.CREATOR);
                    break;
                }
                case 3: {
                    northeast = ParcelReader.readParcelable(in, fieldId, LatLng.CREATOR);
                    break;
                }
                // Unknown ids are skipped, so a parcel holding only field 2 still builds bounds,
                // with northeast left null.
                default: {
                    ParcelReader.skipUnknownField(in, fieldId);
                }
            }
        }
        ParcelReader.ensureFullyRead(in, end);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public final Object[] newArray(int n) {
        return new LatLngBounds[n];
    }
}
