/*
 * Reads a LocationRequestUpdate back from the field-tagged layout its writeToParcel produces. Ids
 * 1 to 4 give the op code, request, listener binder and callback binder. The constructor then
 * wraps the binders.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class LocationRequestUpdateCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = ParcelReader.readObjectHeader(parcel);
        DeviceOrientationRequestInternal request = null;
        IBinder locationListenerBinder = null;
        IBinder callbackBinder = null;
        // Defaults to 1 when field 1 is missing. The other fields default to null, so an empty
        // object yields op 1 with no request and no binders.
        int opCode = 1;

        // Loops until the read position reaches the end offset given by the object header.
        while (parcel.dataPosition() < header) {
            int fieldHeader = ParcelReader.readRawInt(parcel);
            int fieldId = ParcelReader.getFieldId(fieldHeader);
            switch (fieldId) {
                case 1: opCode = ParcelReader.readInt(parcel, fieldHeader); break;
                case 2: request = ParcelReader.readParcelable(parcel, fieldHeader, DeviceOrientationRequestInternal.CREATOR); break;
                case 3: locationListenerBinder = ParcelReader.readStrongBinder(parcel, fieldHeader); break;
                case 4: callbackBinder = ParcelReader.readStrongBinder(parcel, fieldHeader); break;
                // Skipping unknown ids keeps parcels with extra fields readable.
                default: ParcelReader.skipUnknownField(parcel, fieldHeader); break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, header);
        return new LocationRequestUpdate(opCode, request, locationListenerBinder, callbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestUpdate[size];
    }
}
