/*
 * Reads a ServerList from a tagged parcel. Field 1 is the version, and field 2 is a list of
 * StatusParcel entries, each built by that type's own creator. Unknown ids are skipped.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import java.util.ArrayList;

public final class RequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);

        // Stays null, not empty, when the parcel has no field 2, and ServerList receives it that
        // way.
        ArrayList<StatusParcel> list = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    list = ParcelReader.readTypedList(parcel, header, StatusParcel.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }

        }

        ParcelReader.ensureFullyRead(parcel, end);
        return new ServerList(version, list);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ServerList[size];
    }
}
