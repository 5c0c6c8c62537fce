/*
 * Reads a LocationUpdateRequest back from a tagged-field parcel. It fills up to six locals by
 * field id and then calls the constructor, which converts the raw binders into callback
 * interfaces.
 */
package app.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class LocationUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = ParcelReader.readObjectHeader(source);
        // Defaults to 1 when field 1 is absent, the same code newPendingIntentRequest uses; every
        // other field defaults to null.
        int type = 1;
        LocationRequestHolder locationRequest = null;
        IBinder callback = null;
        PendingIntent pendingIntent = null;
        IBinder listener = null;
        IBinder fusedCallback = null;
        while (source.dataPosition() < end) {
            int header = ParcelReader.readRawInt(source);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    type = ParcelReader.readInt(source, header);
                    break;
                case 2:
                    // The nested holder is decoded by LocationRequestHolder.CREATOR, so that
                    // creator parses its own fields before this loop continues.
                    locationRequest = ParcelReader.readParcelable(source, header, LocationRequestHolder.CREATOR);
                    break;
                case 3:
                    callback = ParcelReader.readStrongBinder(source, header);
                    break;
                case 4:
                    pendingIntent = ParcelReader.readParcelable(source, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    listener = ParcelReader.readStrongBinder(source, header);
                    break;
                case 6:
                    fusedCallback = ParcelReader.readStrongBinder(source, header);
                    break;
                default:
                    // Unknown field ids are skipped rather than rejected, so parcels carrying
                    // extra fields still decode.
                    ParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(source, end);
        return new LocationUpdateRequest(type, locationRequest, callback, pendingIntent, listener, fusedCallback);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationUpdateRequest[size];
    }
}
