/*
 * Value object that bundles a b1_2 request, a list of ScopeEntry clients and a tag, and flattens
 * them into a tagged-field parcel. Equality compares all three fields, while hashing uses only the
 * request. That stays consistent, because equal objects always share an equal request. All three
 * fields are final, so toString and writeToParcel always see the values set at construction.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.b1_2;

import java.util.Collections;
import java.util.List;

import app.connect.ObjectUtils;
import app.connect.ScopeEntry;
import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class DeviceOrientationRequestInternal extends ParcelableBase {
    static final List<ScopeEntry> EMPTY_CLIENTS = Collections.emptyList();
    static final b1_2 DEFAULT_REQUEST = new b1_2();

    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new LocationRequestInternalCreator();
    final b1_2 request;
    final List<ScopeEntry> clients;
    final String tag;

    DeviceOrientationRequestInternal(b1_2 request, List<ScopeEntry> clients, String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof DeviceOrientationRequestInternal)) {
            return false;
        }
        DeviceOrientationRequestInternal other = (DeviceOrientationRequestInternal) object;
        return ObjectUtils.equal(this.request, other.request) && ObjectUtils.equal(this.clients, other.clients) && ObjectUtils.equal(this.tag, other.tag);
    }

    @Override
    public final int hashCode() {
        return this.request.hashCode();
    }

    @Override
    public final String toString() {
        String request = String.valueOf(this.request);
        String clients = String.valueOf(this.clients);
        String tag = this.tag;
        // The capacity hint 77 is the combined length of the fixed text pieces (58 + 10 + 7 + 2).
        // A null tag adds 4 for "null", which matches what append writes for it.
        return new StringBuilder(((request.length() + 77) + clients.length()) + String.valueOf(tag).length()).append("DeviceOrientationRequestInternal{deviceOrientationRequest=").append(request).append(", clients=").append(clients).append(", tag='").append(tag).append("'}").toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids 1, 2 and 3, written between writeHeader and endObject, are the keys a reader
        // dispatches on, so renumbering them breaks decoding.
        int start = ParcelWriter.writeHeader(out);
        ParcelWriter.writeParcelable(out, 1, this.request, flags, false);
        ParcelWriter.writeTypedList(out, 2, this.clients, false);
        ParcelWriter.writeString(out, 3, this.tag, false);
        ParcelWriter.endObject(out, start);
    }
}
