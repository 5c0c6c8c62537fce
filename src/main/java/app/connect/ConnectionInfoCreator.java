/*
 * Reads a StatusInfo from a parcel laid out as a header giving the end position, followed by
 * tagged fields. Each field header's id selects the target: 1 is the version, 2 and 3 are flags,
 * and 4 and 5 are integers. Unknown ids are skipped, absent fields keep 0 or false, and a repeated
 * id keeps its last value.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class ConnectionInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        int version = 0;
        boolean secondFlag = false, firstFlag = false;
        int firstValue = 0, secondValue = 0;
        // Example: a parcel holding only field 1 = 3 and field 4 = 7 yields StatusInfo(3, false,
        // false, 7, 0).
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    firstFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    firstValue = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    secondValue = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        ParcelReader.ensureFullyRead(parcel, end);
        return new StatusInfo(version, firstFlag, secondFlag, firstValue, secondValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusInfo[size];
    }

}
