/*
 * Parcelable result wrapping a single Status, exposed through getStatus and written as field 1 for
 * StatusResultCreator to read back.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class StatusResult extends ParcelableBase implements com.google.android.gms.common.api.c_2 {
    /**
     * Shared instance built from Status.catch_, so callers that need this fixed status can reuse
     * one object.
     */
    public static final StatusResult EMPTY = new StatusResult(Status.catch_);

    public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
    private final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeParcelable(dest, 1, status, flags, false);
        ParcelWriter.endObject(dest, start);
    }
}
