/*
 * Parcelable pairing a version with an l_2 value and a ResolveResult, written as fields 1, 2 and
 * 3. ResolvedResultCreator rebuilds it, and SignInCallbacksStub passes the rebuilt object to
 * onResolved for transaction code 8. The getters return the stored references.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.connect.ResolveResult;
import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class ResolvedResult extends ParcelableBase {
    public static final Parcelable.Creator<ResolvedResult> CREATOR = new ResolvedResultCreator();
    final int version;
    private final com.google.android.gms.common.l_2 connectionResult;
    private final ResolveResult accountResponse;

    ResolvedResult(int i, com.google.android.gms.common.l_2 connectionResult, ResolveResult resolveResult) {
        this.version = i;
        this.connectionResult = connectionResult;
        this.accountResponse = resolveResult;
    }

    public final com.google.android.gms.common.l_2 getConnectionResult() {
        return this.connectionResult;
    }

    public final ResolveResult getAccountResponse() {
        return this.accountResponse;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        // Both nested objects are written with the caller's flags i, so any write flags given to
        // this object also apply to them.
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, i, false);
        ParcelWriter.writeParcelable(parcel, 3, this.accountResponse, i, false);
        ParcelWriter.endObject(parcel, start);
    }
}
