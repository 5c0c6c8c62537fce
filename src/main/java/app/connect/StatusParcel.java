/*
 * Immutable Parcelable record of nine values (version, code, flags, two longs, two strings, level
 * and mode), written as fields 1 to 9 that StatusParcelCreator reads back by id. ServerList holds
 * these as its items.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public class StatusParcel extends ParcelableBase {
    public static final Parcelable.Creator<StatusParcel> CREATOR = new StatusParcelCreator();

    private final int version;
    private final int code;
    private final int flags;
    private final long timestamp;
    private final long duration;
    private final String name;
    private final String label;
    private final int level;
    private final int mode;

    /**
     * The durationMs argument is stored in duration and written as field 5.
     */
    public StatusParcel(int version, int code, int flags, long timestamp, long durationMs, String name, String label, int level, int mode) {
        this.version = version;
        this.code = code;
        this.flags = flags;
        this.timestamp = timestamp;
        this.duration = durationMs;
        this.name = name;
        this.label = label;
        this.level = level;
        this.mode = mode;

    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int objectHeader = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeInt(dest, 2, code);
        // The parameter flags shadows the field, so this.flags is needed to write the stored value
        // rather than the Parcel write flags.
        ParcelWriter.writeInt(dest, 3, this.flags);
        ParcelWriter.writeLong(dest, 4, timestamp);
        ParcelWriter.writeLong(dest, 5, duration);
        ParcelWriter.writeString(dest, 6, name, false);
        ParcelWriter.writeString(dest, 7, label, false);
        ParcelWriter.writeInt(dest, 8, level);
        ParcelWriter.writeInt(dest, 9, mode);

        ParcelWriter.endObject(dest, objectHeader);
    }

}
