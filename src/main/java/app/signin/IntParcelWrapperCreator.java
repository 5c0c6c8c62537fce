/*
 * Rebuilds an IntParcelWrapper by walking the fields between the object header and its end
 * position, dispatching on each field id.
 */
package app.signin;

import app.connect.AccountRequest;
import app.parcel.ParcelReader;

public final class IntParcelWrapperCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Defaults for absent fields: a parcel carrying only field 2 yields version 0 with the
        // payload set, and an empty object yields version 0 and a null payload.
        int i = 0;
        AccountRequest accountRequest = null;
        // Fields are matched by id rather than position, so they may arrive in any order; ids
        // other than 1 and 2 are skipped.
        while (parcel.dataPosition() < end) {
            int readRawInt = ParcelReader.readRawInt(parcel);
            // Ids 1 and 2 must stay in step with IntParcelWrapper.writeToParcel, which writes the
            // version as 1 and the payload as 2.
            switch (ParcelReader.getFieldId(readRawInt)) {
                case 1:
                    i = ParcelReader.readInt(parcel, readRawInt);
                    break;
                case 2:
                    accountRequest = ParcelReader.readParcelable(parcel, readRawInt, AccountRequest.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readRawInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, end);
        return new IntParcelWrapper(i, accountRequest);
    }

    @Override
    public final Object[] newArray(int i) {
        return new IntParcelWrapper[i];
    }
}
