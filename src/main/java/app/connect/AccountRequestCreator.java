/*
 * Rebuilds an AccountRequest from a Parcel by reading field headers until the end position given
 * by the object header. Each known id goes into a local, and other ids are skipped.
 */
package app.connect;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.parcel.ParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator<AccountRequest> {
    @Override
    public final AccountRequest createFromParcel(Parcel parcel) {
        int parcelEnd = ParcelReader.readObjectHeader(parcel);
        // These are the values for any field the encoding leaves out: version 0, serviceId 0, and
        // null for both accounts.
        int version = 0;
        Account account = null;
        GoogleSignInAccount signInAccount = null;
        int serviceId = 0;

        while(parcel.dataPosition() < parcelEnd) {
            int fieldStart = ParcelReader.readRawInt(parcel);
            // getFieldId takes the id out of the raw header int, and the whole header int is then
            // passed to the typed read for that field.
            switch(ParcelReader.getFieldId(fieldStart)) {
                case 1:
                    version = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 2:
                    account = ParcelReader.readParcelable(parcel, fieldStart, Account.CREATOR);
                    break;
                case 3:
                    serviceId = ParcelReader.readInt(parcel, fieldStart);
                    break;
                case 4:
                    signInAccount = ParcelReader.readParcelable(parcel, fieldStart, GoogleSignInAccount.CREATOR);
                    break;
                // Unknown ids are skipped rather than rejected, so an encoding with extra fields
                // still decodes. Fields may arrive in any order, and a repeated id keeps the last
                // value read.
                default:
                    ParcelReader.skipUnknownField(parcel, fieldStart);
            }
        }

        // parcelEnd from the header is passed to ensureFullyRead once the loop stops.
        ParcelReader.ensureFullyRead(parcel, parcelEnd);
        return new AccountRequest(version, account, serviceId, signInAccount);
    }

    @Override
    public final AccountRequest[] newArray(int i) {
        return new AccountRequest[i];
    }
}
