/*
 * Rebuilds a ResolvedResult from fields 1 (version), 2 (l_2 value) and 3 (ResolveResult), each
 * decoded with the creator of its own type.
 */
package app.signin;

import app.connect.ResolveResult;
import app.parcel.ParcelReader;

public final class ResolvedResultCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Defaults for absent fields: both objects stay null and the version stays 0, so a parcel
        // with only field 1 still yields a ResolvedResult, with null getters.
        com.google.android.gms.common.l_2 connectionResult = null;
        ResolveResult resolveResult = null;
        int i = 0;
        // The loop stops at the end position read from the header; fields may come in any order,
        // and unknown ids are skipped instead of failing.
        while (parcel.dataPosition() < end) {
            int readRawInt = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(readRawInt)) {
                case 1:
                    i = ParcelReader.readInt(parcel, readRawInt);
                    break;
                case 2:
                    connectionResult = ParcelReader.readParcelable(parcel, readRawInt, com.google.android.gms.common.l_2.CREATOR);
                    break;
                case 3:
                    resolveResult = ParcelReader.readParcelable(parcel, readRawInt, ResolveResult.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readRawInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, end);
        // Argument order is version, l_2 value, ResolveResult, matching the constructor and not
        // the order in which the fields were read.
        return new ResolvedResult(i, connectionResult, resolveResult);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ResolvedResult[i];
    }
}
