/*
 * Rebuilds a CameraPosition from a parcel. readObjectHeader gives the end position, the loop reads
 * each field header and dispatches on its id, and the four collected values go to the constructor.
 */
package app.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.parcel.ParcelReader;

public final class CameraPositionCreator implements Parcelable.Creator {
    public CameraPositionCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // If zoom, tilt or bearing is missing from the parcel it stays 0.0f, and a missing field 2
        // leaves target null.
        float tilt = 0.0f;
        int end = ParcelReader.readObjectHeader(in);
        LatLng target = null;
        float zoom = 0.0f;
        float bearing = 0.0f;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readRawInt(in);
            switch (ParcelReader.getFieldId(header)) {
                case 2: {
                    target = ParcelReader.readParcelable(in, header, LatLng.CREATOR);
                    break;
                }
                case 3: {
                    zoom = ParcelReader.readFloat(in, header);
                    break;
                }
                case 4: {
                    tilt = ParcelReader.readFloat(in, header);
                    break;
                }
                case 5: {
                    bearing = ParcelReader.readFloat(in, header);
                    break;
                }
                default: {
                    ParcelReader.skipUnknownField(in, header);
                }
            }
        }
        ParcelReader.ensureFullyRead(in, end);
        // Field ids run 2 to 5 in the constructor's argument order, so ids 3, 4 and 5 map to zoom,
        // tilt and bearing.
        return new CameraPosition(target, zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(int n) {
        return new CameraPosition[n];
    }
}
