/*
 * Carries an account, a sign-in account and a service id across a Parcel as tagged fields, which
 * AccountRequestCreator reads back by id. The public constructor always sets version 2. The
 * package constructor keeps whatever version the creator decoded.
 */
package app.connect;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public final class AccountRequest extends ParcelableBase {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    final int version;
    private final int serviceId;
    private final Account account;
    private final GoogleSignInAccount signInAccount;

    AccountRequest(int version, Account account, int serviceId, GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.serviceId = serviceId;
        this.signInAccount = signInAccount;
    }

    /**
     * Callers cannot choose the version, so every locally built request is version 2.
     */
    public AccountRequest(Account account, int serviceId, GoogleSignInAccount signInAccount) {
        this(2, account, serviceId, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The position returned by writeHeader must reach endObject after the last field. Ids 1 to
        // 4 here must stay in step with the switch cases in AccountRequestCreator.
        int objectHeader = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeParcelable(dest, 2, account, flags, false);
        ParcelWriter.writeInt(dest, 3, serviceId);
        ParcelWriter.writeParcelable(dest, 4, signInAccount, flags, false);
        ParcelWriter.endObject(dest, objectHeader);
    }
}
