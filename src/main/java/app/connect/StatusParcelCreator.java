/*
 * Rebuilds a StatusParcel by walking tagged fields up to the end position from the object header.
 * Each known id goes into a local and other ids are skipped, then the public constructor is
 * called.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator<StatusParcel> {

    @Override
    public final StatusParcel createFromParcel(Parcel parcel) {
        int parcelEnd = ParcelReader.readObjectHeader(parcel);
        int version = 0;
        int code = 0;
        int flags = 0;
        long timestamp = 0;
        long duration = 0;
        String name = null;
        String label = null;
        int level = 0;
        // Only mode defaults to -1. An encoding without field 9 therefore yields mode -1, while
        // every other missing number reads as 0 and each missing string as null.
        int mode = -1;
        while (parcel.dataPosition() < parcelEnd) {
            int fieldStart = ParcelReader.readRawInt(parcel);

            // Example: an encoding with only ids 1, 2 and 6 gives those three values, with flags
            // 0, timestamp 0, duration 0, label null, level 0 and mode -1.
            switch (ParcelReader.getFieldId(fieldStart)) {
                case 1:
                    version = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 2:
                    code = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 3:
                    flags = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 4:
                    timestamp = ParcelReader.readLong(parcel, fieldStart);
                    break;
                case 5:
                    duration = ParcelReader.readLong(parcel, fieldStart);
                    break;
                case 6:
                    name = ParcelReader.readString(parcel, fieldStart);
                    break;
                case 7:
                    label = ParcelReader.readString(parcel, fieldStart);
                    break;
                case 8:
                    level = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 9:
                    mode = ParcelReader.readInt(parcel, fieldStart);
                    break;
                default:
                    // Unknown ids are skipped so that encodings with extra fields still decode. A
                    // repeated id keeps the last value read.
                    ParcelReader.skipUnknownField(parcel, fieldStart);
                    break;
            }
        }

        // parcelEnd from the header is passed to ensureFullyRead once the loop stops.
        ParcelReader.ensureFullyRead(parcel, parcelEnd);
        return new StatusParcel(version, code, flags, timestamp, duration, name, label, level, mode);
    }

    /**
     * Returns an array of the requested size filled with nulls, as Parcelable.Creator.newArray
     * requires.
     */
    @Override
    public final StatusParcel[] newArray(int size) {
        return new StatusParcel[size];
    }
}
