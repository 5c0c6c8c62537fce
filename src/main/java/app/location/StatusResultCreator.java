/*
 * Reads a StatusResult from a tagged-field parcel, decoding field 1 as a Status and skipping every
 * other id.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import app.parcel.ParcelReader;

public final class StatusResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = ParcelReader.readObjectHeader(source);
        // Stays null if field 1 never appears, in which case the resulting StatusResult returns
        // null from getStatus.
        Status status = null;
        while (source.dataPosition() < end) {
            int header = ParcelReader.readRawInt(source);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(source, header);
            } else {
                status = ParcelReader.readParcelable(source, header, Status.CREATOR);
            }
        }
        ParcelReader.ensureFullyRead(source, end);
        return new StatusResult(status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResult[size];
    }
}
