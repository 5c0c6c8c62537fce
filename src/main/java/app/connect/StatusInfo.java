/*
 * Immutable Parcelable status record with a code, two flags, a version and a rate, written as
 * fields 1 to 5. ConfigHolder compares the code to decide whether a new record replaces the stored
 * one.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public class StatusInfo extends ParcelableBase {

    public static final Parcelable.Creator<StatusInfo> CREATOR = new ConnectionInfoCreator();

    private final int code;

    private final int rate;

    private final boolean enabled;

    private final boolean forced;

    private final int version;

    /**
     * The argument order is code, enabled, forced, version, rate, which follows the field ids
     * rather than the declaration order.
     */
    public StatusInfo(int code, boolean enabled, boolean forced, int version, int rate) {
        this.code = code;
        this.enabled = enabled;
        this.forced = forced;
        this.version = version;
        this.rate = rate;
    }

    public int getVersion() {
        return version;
    }

    public int getCode() {
        return code;
    }

    public int getRate() {
        return rate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // Values are written through the getters. The reader for these ids 1 to 5 is
        // ConnectionInfoCreator, set as CREATOR.
        int objectHeader = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, getCode());
        ParcelWriter.writeBoolean(parcel, 2, isEnabled());
        ParcelWriter.writeBoolean(parcel, 3, isForced());
        ParcelWriter.writeInt(parcel, 4, getVersion());
        ParcelWriter.writeInt(parcel, 5, getRate());
        ParcelWriter.endObject(parcel, objectHeader);
    }
}
