/*
 * Serializes and rebuilds ServiceRequest objects as a tagged-field parcel. writeEntries writes
 * each field under a numeric id between a header and an end marker. createFromParcel reads fields
 * back by id, in whatever order they appear, until the recorded end. The two sides must agree on
 * ids, so changing an id means changing both places. newArray supplies typed arrays for the
 * Parcelable.Creator contract.
 */
package app.connect;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import app.parcel.ParcelReader;
import app.parcel.ParcelWriter;

public final class GetServiceRequestCreator implements Parcelable.Creator {
    static void writeEntries(ServiceRequest request, Parcel parcel, int flags) {
        // The value writeHeader returns must be passed to endObject at the end to close the
        // object, and every field write goes between the two.
        int header = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, request.version);
        ParcelWriter.writeInt(parcel, 2, request.serviceId);
        ParcelWriter.writeInt(parcel, 3, request.apiLevel);
        ParcelWriter.writeString(parcel, 4, request.packageName, false);
        ParcelWriter.writeStrongBinder(parcel, 5, request.binder, false);
        ParcelWriter.writeTypedArray(parcel, 6, request.scopes, flags, false);
        ParcelWriter.writeBundle(parcel, 7, request.extras, false);
        ParcelWriter.writeParcelable(parcel, 8, request.account, flags, false);
        // Id 9 is not written. A reader meeting id 9 from another writer drops it in the default
        // branch.
        ParcelWriter.writeTypedArray(parcel, 10, request.features, flags, false);
        ParcelWriter.writeTypedArray(parcel, 11, request.ceFeatures, flags, false);
        ParcelWriter.writeBoolean(parcel, 12, request.requireAuth);
        ParcelWriter.writeInt(parcel, 13, request.deviceLevel);
        ParcelWriter.writeBoolean(parcel, 14, request.allowNotify);
        // Field 15 comes from getCallingPackage() rather than a field read, so whatever that
        // method computes is what crosses the parcel.
        ParcelWriter.writeString(parcel, 15, request.getCallingPackage(), false);
        ParcelWriter.endObject(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String packageName = null, callingPackage = null;
        // Each local starts at its absent value (0, false or null), so a field missing from the
        // parcel reaches the ServiceRequest with that value. For example, a parcel holding only
        // ids 1, 2 and 4 yields apiLevel 0, binder null and requireAuth false.
        int apiLevel = 0, deviceLevel = 0, version = 0, serviceId = 0, end = ParcelReader.readObjectHeader(parcel);
        boolean requireAuth = false, allowNotify = false;
        IBinder binder = null;
        Scope[] scopes = null;
        Bundle bundle = null;
        Account account = null;
        com.google.android.gms.common.v_2[] features = null, ceFeatures = null;
        while (parcel.dataPosition() < end) {
            int fieldHeader = ParcelReader.readRawInt(parcel);
            // Each field header carries its id, and the matching reader consumes exactly that
            // field. Unknown ids are skipped by the default branch so the loop stays aligned with
            // the next header.
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 15:
                    callingPackage = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 14:
                    allowNotify = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 13:
                    deviceLevel = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 12:
                    requireAuth = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 11:
                    ceFeatures = ParcelReader.readTypedArray(parcel, fieldHeader, com.google.android.gms.common.v_2.CREATOR);
                    break;
                case 8:
                    account = ParcelReader.readParcelable(parcel, fieldHeader, Account.CREATOR);
                    break;
                case 10:
                    features = ParcelReader.readTypedArray(parcel, fieldHeader, com.google.android.gms.common.v_2.CREATOR);
                    break;
                case 7:
                    bundle = ParcelReader.readBundle(parcel, fieldHeader);
                    break;
                case 6:
                    scopes = ParcelReader.readTypedArray(parcel, fieldHeader, Scope.CREATOR);
                    break;
                case 5:
                    binder = ParcelReader.readStrongBinder(parcel, fieldHeader);
                    break;
                case 4:
                    packageName = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 3:
                    apiLevel = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 2:
                    serviceId = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 1:
                    version = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, fieldHeader);
                    break;
            }
        }

        // After the loop the position is checked against end, the offset taken from the object
        // header.
        ParcelReader.ensureFullyRead(parcel, end);
        return new ServiceRequest(version, serviceId, apiLevel, packageName, binder, scopes, bundle, account, features, ceFeatures, requireAuth, deviceLevel, allowNotify, callingPackage);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ServiceRequest[size];
    }
}
