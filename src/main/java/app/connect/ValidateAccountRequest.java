/*
 * A parcelable request made of a StatusInfo, two flags, a version and two int arrays, written
 * field by field in writeToParcel. Its CREATOR is a ValidateAccountRequestCreator.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public class ValidateAccountRequest extends ParcelableBase {
    public static final Parcelable.Creator<ValidateAccountRequest> CREATOR;
    private final StatusInfo callback;
    private final boolean enabled;
    private final boolean pending;
    private final int[] scopeIds;
    private final int version;
    private final int[] extraIds;

    public ValidateAccountRequest(final StatusInfo callback, final boolean enabled, final boolean pending, final int[] scopeIds, final int version, final int[] extraIds) {
        this.callback = callback;
        this.enabled = enabled;
        this.pending = pending;
        this.scopeIds = scopeIds;
        this.version = version;
        this.extraIds = extraIds;
    }

    public final StatusInfo getCallback() {
        return this.callback;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isPending() {
        return this.pending;
    }

    /**
     * The constructor stores the arrays by reference and the getters return them as stored, so a
     * caller changing one changes this request.
     */
    public int[] getScopeIds() {
        return this.scopeIds;
    }

    public int[] getExtraIds() {
        return this.extraIds;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, int flags) {
        // Fields go out as ids 1 to 6 between the header and endObject. Most are read through the
        // getters, so changing a getter changes what is written.
        int header = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 1, this.callback, flags, false);
        ParcelWriter.writeBoolean(parcel, 2, this.isEnabled());
        ParcelWriter.writeBoolean(parcel, 3, this.isPending());
        ParcelWriter.writeIntArray(parcel, 4, this.getScopeIds(),false);
        ParcelWriter.writeInt(parcel, 5, this.getVersion());
        ParcelWriter.writeIntArray(parcel, 6, this.getExtraIds(),false);
        ParcelWriter.endObject(parcel, header);
    }

    static {
        CREATOR = new ValidateAccountRequestCreator();
    }
}
