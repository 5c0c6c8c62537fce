/*
 * Reads a ScopeEntry from a tagged parcel. Field 1 is an int value and field 2 a string, and other
 * ids are skipped. Absent fields leave 0 and null, and the loop stops at the end position given by
 * the header.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class NamedIntCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String s = null;

        int end = ParcelReader.readObjectHeader(parcel);

        int value=0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    value = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    s = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }

        }

        ParcelReader.ensureFullyRead(parcel, end);
        return new ScopeEntry(value, s);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeEntry[size];
    }
}
