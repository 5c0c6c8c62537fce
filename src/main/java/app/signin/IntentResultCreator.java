/*
 * Rebuilds an IntentResult from fields 1 (version), 2 (status code) and 3 (Intent), in any order,
 * skipping unknown ids.
 */
package app.signin;

import android.content.Intent;

import app.parcel.ParcelReader;

public final class IntentResultCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // i holds the status code from field 2 and i2 holds the version from field 1; absent
        // fields stay 0, and an absent Intent stays null.
        int i = 0;
        int i2 = 0;
        Intent intent = null;
        while (parcel.dataPosition() < end) {
            int readRawInt = ParcelReader.readRawInt(parcel);
            switch (ParcelReader.getFieldId(readRawInt)) {
                case 1:
                    i2 = ParcelReader.readInt(parcel, readRawInt);
                    break;
                case 2:
                    i = ParcelReader.readInt(parcel, readRawInt);
                    break;
                case 3:
                    intent = ParcelReader.readParcelable(parcel, readRawInt, Intent.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readRawInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, end);
        // The constructor takes the version first, so i2 is passed before i. Example: fields 1=2
        // and 2=7 give version 2 and status code 7, which getStatus reports as Status.super_.
        return new IntentResult(i2, i, intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new IntentResult[i];
    }
}
