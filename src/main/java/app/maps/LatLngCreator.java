/*
 * Rebuilds a LatLng from a parcel, taking latitude from field 2 and longitude from field 3.
 */
package app.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import app.parcel.ParcelReader;

public final class LatLngCreator implements Parcelable.Creator {
    public LatLngCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        // Both start at 0.0, so a parcel carrying only field 2 with 10.5 yields LatLng(10.5, 0.0).
        double longitude = 0.0;
        double latitude = 0.0;
        while (in.dataPosition() < end) {
            // Holds the full header rather than just the id. getFieldId extracts the id, and
            // unknown ids are skipped without stopping the loop.
            int fieldId = ParcelReader.readRawInt(in);
            switch (ParcelReader.getFieldId(fieldId)) {
                case 2: {
                    latitude = ParcelReader.readDouble(in, fieldId);
                    break;
                }
                case 3: {
                    longitude = ParcelReader.readDouble(in, fieldId);
                    break;
                }
                default: {
                    ParcelReader.skipUnknownField(in, fieldId);
                }
            }
        }
        ParcelReader.ensureFullyRead(in, end);
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns a LatLng[] of length n whose slots are all null.
     */
    @Override
    public final Object[] newArray(int n) {
        return new LatLng[n];
    }
}
