/*
 * Rebuilds a DeviceOrientationRequestInternal from a field-tagged parcel. The object header yields
 * its end position, and each field starts with a header int carrying its id. Ids 1 to 3 fill the
 * request, client list and tag. A missing field keeps the default from
 * DeviceOrientationRequestInternal, so an object with no fields gives the default request, empty
 * clients and a null tag.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.b1_2;

import app.connect.ScopeEntry;
import app.parcel.ParcelReader;

import java.util.List;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = ParcelReader.readObjectHeader(parcel);
        b1_2 request = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List clients = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String tag = null;

        // Fields are read until the position reaches the end offset from the object header.
        while (parcel.dataPosition() < header) {
            int fieldHeader = ParcelReader.readRawInt(parcel);
            int fieldId = ParcelReader.getFieldId(fieldHeader);
            switch (fieldId) {
                case 1: request = ParcelReader.readParcelable(parcel, fieldHeader, b1_2.CREATOR); break;
                case 2: clients = ParcelReader.readTypedList(parcel, fieldHeader, ScopeEntry.CREATOR); break;
                case 3: tag = ParcelReader.readString(parcel, fieldHeader); break;
                // Skipping unknown ids lets parcels that carry extra fields still be read.
                default: ParcelReader.skipUnknownField(parcel, fieldHeader); break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, header);
        return new DeviceOrientationRequestInternal(request, clients, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        // Required by Parcelable.Creator for typed arrays of the built type.
        return new DeviceOrientationRequestInternal[size];
    }
}
