/*
 * Decodes a ResolveResult from a Parcel by reading tagged fields, in any order, up to the end
 * position from the object header. The collected values are then passed to the package
 * constructor.
 */
package app.connect;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class ResolveResultCreator implements Parcelable.Creator<ResolveResult> {
    @Override
    public final ResolveResult createFromParcel(Parcel parcel) {
        int parcelEnd = ParcelReader.readObjectHeader(parcel);
        // These are the values for any field the encoding leaves out: version 0, a null binder and
        // connection result, and false for both flags.
        int version = 0;
        IBinder binder = null;
        com.google.android.gms.common.l_2 connectionResult = null;
        boolean success = false;
        boolean cached = false;

        while(parcel.dataPosition() < parcelEnd) {
            int fieldStart = ParcelReader.readRawInt(parcel);
            switch(ParcelReader.getFieldId(fieldStart)) {
                case 1:
                    version = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 2:
                    // Field 2 arrives as a raw IBinder; wrapping it into an interface is left to
                    // ResolveResult.getBinder.
                    binder = ParcelReader.readStrongBinder(parcel, fieldStart);
                    break;
                case 3:
                    connectionResult = ParcelReader.readParcelable(parcel, fieldStart, com.google.android.gms.common.l_2.CREATOR);
                    break;
                case 4:
                    success = ParcelReader.readBoolean(parcel, fieldStart);
                    break;
                case 5:
                    cached = ParcelReader.readBoolean(parcel, fieldStart);
                    break;
                default:
                    // Unknown ids are skipped, so an encoding with extra fields still decodes. A
                    // repeated id overwrites the earlier value.
                    ParcelReader.skipUnknownField(parcel, fieldStart);
            }
        }

        // parcelEnd from the header is passed to ensureFullyRead once the loop stops.
        ParcelReader.ensureFullyRead(parcel, parcelEnd);
        return new ResolveResult(
                version,
                binder,
                connectionResult,
                success,
                cached
        );
    }

    @Override
    public final ResolveResult[] newArray(int i) {
        return new ResolveResult[i];
    }
}
