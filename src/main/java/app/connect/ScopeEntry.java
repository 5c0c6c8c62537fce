/*
 * A parcelable pair of a version number and a scope string, with value equality and a
 * "version:scope" text form.
 */
package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public class ScopeEntry extends ParcelableBase {
    public static final Parcelable.Creator<ScopeEntry> CREATOR;
    public final int version;
    public final String scope;

    public ScopeEntry(final int version, final String scope) {
        this.version = version;
        this.scope = scope;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScopeEntry)) {
            return false;
        }
        final ScopeEntry scopeEntry = (ScopeEntry)o;
        // Entries are equal only when both version and scope match, with ObjectUtils.equal
        // comparing the scopes.
        return scopeEntry.version == this.version && ObjectUtils.equal(scopeEntry.scope, this.scope);
    }

    @Override
    public final int hashCode() {
        // The hash uses the version alone, so equal entries share a hash and entries differing
        // only in scope collide.
        return this.version;
    }

    @Override
    public final String toString() {
        final int version = this.version;
        final String scope = this.scope;
        // For version 2 and scope "email" this gives "2:email". A null scope prints as "null".
        return new StringBuilder(String.valueOf(scope).length() + 12).append(version).append(":").append(scope).toString();
    }

    @Override
    public final void writeToParcel(final Parcel parcel, int flags) {
        int header = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeString(parcel, 2, this.scope,false);
        ParcelWriter.endObject(parcel, header);
    }

    static {
        CREATOR = new NamedIntCreator();
    }
}
