/*
 * Fixes describeContents at 0 and makes it final, so subclasses supply only the writing of their
 * contents.
 */
package app.parcel;

public abstract class ParcelableBase implements ProgressEvent {
    @Override
    public final int describeContents() { return 0; }
}
