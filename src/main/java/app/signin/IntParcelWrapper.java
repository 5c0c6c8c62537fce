/*
 * Parcelable carrying a version int and an AccountRequest payload. writeToParcel emits them as
 * fields 1 and 2 between a header and an end call, and IntParcelWrapperCreator reads those same
 * ids back. SignInServiceProxy.startSignInFlow sends one to the service.
 */
package app.signin;

import android.os.Parcel;

import app.connect.AccountRequest;
import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class IntParcelWrapper extends ParcelableBase {
    public static final android.os.Parcelable.Creator<IntParcelWrapper> CREATOR = new IntParcelWrapperCreator();
    final int version;
    final AccountRequest payload;

    IntParcelWrapper(int i, AccountRequest accountRequest) {
        this.version = i;
        this.payload = accountRequest;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // writeHeader returns a start position that endObject needs to close the object, so every
        // field write must sit between these two calls.
        int start = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.payload, i, false);
        ParcelWriter.endObject(parcel, start);
    }
}
