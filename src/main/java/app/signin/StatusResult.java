/*
 * Parcelable Result holding a list of strings and a message, written as fields 1 and 2 for
 * StatusResultCreator to read back. getStatus depends only on whether the message is present.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class StatusResult extends ParcelableBase implements Result {
    public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
    private final List<String> scopes;
    private final String statusMessage;

    /**
     * Stores the given list reference as it is, without copying it.
     */
    public StatusResult(List<String> grantedList, String statusMessage) {
        this.scopes = grantedList;
        this.statusMessage = statusMessage;
    }

    @Override
    public final Status getStatus() {
        // A non-null message gives Status.catch_ and a null one gives Status.super_; the list
        // never affects the result.
        return this.statusMessage != null ? Status.catch_ : Status.super_;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        ParcelWriter.writeString(parcel, 2, this.statusMessage, false);
        ParcelWriter.endObject(parcel, start);
    }
}
