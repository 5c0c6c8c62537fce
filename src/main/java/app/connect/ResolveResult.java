/*
 * Parcelable reply holding a binder, a connection result and success and cached flags, written as
 * tagged fields 1 to 5 that ResolveResultCreator reads back. The raw binder is kept as is and
 * wrapped through AccountAccessor.Stub.asInterface each time getBinder is called.
 */
package app.connect;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public final class ResolveResult extends ParcelableBase {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResolveResultCreator();
    final int version;
    private final com.google.android.gms.common.l_2 connectionResult;
    private final boolean success;
    private final boolean cached;
    final IBinder binder;

    ResolveResult(int version, IBinder binder, com.google.android.gms.common.l_2 connectionResult, boolean success, boolean cached) {
        this.version = version;
        this.binder = binder;
        this.connectionResult = connectionResult;
        this.success = success;
        this.cached = cached;
    }

    public final com.google.android.gms.common.l_2 getConnectionResult() {
        return connectionResult;
    }

    /**
     * Equality looks only at the connection result and the wrapped binder. Version, success and
     * cached are ignored, so two results that differ only in those values compare equal.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result;
        if (other == null) {
            result = false;
        } else if (this == other) {
            result = true;
        } else if (!(other instanceof ResolveResult)) {
            result = false;
        } else {
            ResolveResult that = (ResolveResult)other;
            result = connectionResult.equals(that.connectionResult) && ObjectUtils.equal(getBinder(), that.getBinder());
        }

        return result;
    }

    /**
     * A null binder gives null rather than a wrapper. equals depends on this through
     * ObjectUtils.equal, where two nulls match.
     */
    public final AccountAccessor getBinder() {
        return this.binder == null ? null : AccountAccessor.Stub.asInterface(this.binder);
    }

    public final boolean isSuccess() {
        return success;
    }

    public final boolean isCached() {
        return cached;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Ids here must match the cases in ResolveResultCreator, and the value returned by
        // writeHeader must reach endObject after field 5.
        int objectHeader = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeStrongBinder(dest, 2, binder, false);
        ParcelWriter.writeParcelable(dest, 3, connectionResult, flags, false);
        ParcelWriter.writeBoolean(dest, 4, success);
        ParcelWriter.writeBoolean(dest, 5, cached);

        ParcelWriter.endObject(dest, objectHeader);
    }
}
