package app.signin;

import app.parcel.ParcelReader;

import java.util.ArrayList;

/**
 * Rebuilds a StatusResult from field 1 (string list) and field 2 (message), in any order, skipping
 * unknown ids.
 */
public final class StatusResultCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Both fields default to null when absent, so a parcel without field 2 produces a
        // StatusResult whose getStatus is Status.super_.
        String str = null;
        ArrayList<String> arrayList = null;
        while (parcel.dataPosition() < end) {
            int readRawInt = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(readRawInt)) {
                case 1:
                    arrayList = ParcelReader.readStringList(parcel, readRawInt);
                    break;
                case 2:
                    str = ParcelReader.readString(parcel, readRawInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readRawInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, end);
        // Arguments go list first, then message, matching the constructor rather than the read
        // order.
        return new StatusResult(arrayList, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new StatusResult[i];
    }
}
