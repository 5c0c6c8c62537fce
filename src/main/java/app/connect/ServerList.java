/*
 * Parcelable that pairs a status code with a list of StatusParcel items, written as field 1 and
 * typed-list field 2.
 */
package app.connect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public class ServerList extends ParcelableBase {

    public static final Parcelable.Creator<ServerList> CREATOR = new RequestCreator();

    private final int statusCode;
    @Nullable
    private List<StatusParcel> items;

    /**
     * The list is stored as given, so the caller and this object share it.
     */
    public ServerList(int statusCode, @Nullable List<StatusParcel> items) {
        this.statusCode = statusCode;
        this.items = items;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns null when the object was built with null and nothing has been added yet; otherwise
     * returns the stored list itself.
     */
    public final List<StatusParcel> getItems() {
        return items;
    }


    public final void addItem(StatusParcel statusParcel) {
        // The list is created on the first add, so an instance built with null can still collect
        // items.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(statusParcel);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int objectHeader = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeInt(dest, 1, statusCode);
        ParcelWriter.writeTypedList(dest, 2, items, false);
        ParcelWriter.endObject(dest, objectHeader);
    }

}
