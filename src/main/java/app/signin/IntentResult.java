/*
 * Parcelable Result holding a version, an integer status code and an optional resolution Intent.
 * These are written as fields 1, 2 and 3 for IntentResultCreator to read back, and getStatus maps
 * the code onto one of two shared Status values.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class IntentResult extends ParcelableBase implements Result {
    public static final Parcelable.Creator<IntentResult> CREATOR = new IntentResultCreator();
    final int version;
    private int statusCode;
    private Intent resolutionIntent;

    /**
     * Public default: version 2, status code 0 and no Intent, which getStatus reports as
     * Status.catch_.
     */
    public IntentResult() {
        this(2, 0, null);
    }

    IntentResult(int version, int statusCode, Intent intent) {
        this.version = version;
        this.statusCode = statusCode;
        this.resolutionIntent = intent;
    }

    @Override
    public final Status getStatus() {
        // Only code 0 maps to Status.catch_; any other value, for example 5 or -1, maps to
        // Status.super_.
        return this.statusCode == 0 ? Status.catch_ : Status.super_;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeInt(parcel, 2, this.statusCode);
        // The Intent may be null, as the default constructor leaves it.
        ParcelWriter.writeParcelable(parcel, 3, this.resolutionIntent, i, false);
        ParcelWriter.endObject(parcel, start);
    }
}
