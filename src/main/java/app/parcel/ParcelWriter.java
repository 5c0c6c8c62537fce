/*
 * Writes the field-tagged layout that ParcelReader decodes. Fixed-width values get a header with
 * the size inline, via writeFieldHeader. Variable values go through beginHeader and finishHeader:
 * a header with all high bits set and a placeholder size int, then the payload, then the size is
 * patched in. Nullable writers omit a null field entirely unless isForce is set, in which case a
 * size-0 header tells the reader to return null. An object is framed by writeHeader, its fields,
 * then endObject with the offset writeHeader returned.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    public static void writeBoolean(Parcel parcel, int id, boolean bool) {
        writeFieldHeader(parcel, id, 4);
        // Stored as int 1 or 0, matching the 4 bytes that readBoolean checks.
        parcel.writeInt(bool ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean isForce) {
        if (bundle == null) {
            // Without isForce the field is simply absent, so the reader never sees its id; with
            // isForce the size-0 header reads back as null.
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeBundle(bundle);
        finishHeader(parcel, offset);
    }

    public static void writeByte(Parcel parcel, int id, byte value) {
        writeFieldHeader(parcel, id, 4);
        // The byte is sign-extended to an int, and readByte casts it back to the same value.
        parcel.writeInt(value);
    }

    public static void writeDouble(Parcel parcel, int id, double value) {
        writeFieldHeader(parcel, id, 8);
        parcel.writeDouble(value);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeFieldHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatObject(Parcel parcel, int id, Float value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        // A non-null Float always takes exactly 4 bytes, which readFloatObject enforces.
        writeFieldHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeIntArray(Parcel parcel, int id, int[] value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeIntArray(value);
        finishHeader(parcel, offset);
    }

    public static void writeInteger(Parcel parcel, int id, Integer value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        writeFieldHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeList(Parcel parcel, int id, List value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeList(value);
        finishHeader(parcel, offset);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeString(value);
        finishHeader(parcel, offset);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeFieldHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeFieldHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeStrongBinder(Parcel parcel, int id, IBinder value, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeStrongBinder(value);
        finishHeader(parcel, offset);
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value,
                                                              int flags, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        int length = value.length;
        // The element count comes first. Each null element is then written as a single 0 int, and
        // each non-null one as a length-prefixed nested parcelable.
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T item = value[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // The caller's flags are passed down here, whereas writeTypedList always passes 0.
                writeNestedParcelable(parcel, item, flags);
            }
        }
        finishHeader(parcel, offset);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel parcel, int id,
                                                             List<T> values, boolean isForce) {
        if (values == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        int length = values.size();
        // Same layout as writeTypedArray: count, then a 0 for each null item or a length-prefixed
        // item.
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T item = values.get(i);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeNestedParcelable(parcel, item, 0);
            }
        }
        finishHeader(parcel, offset);
    }

    // Writes a placeholder int, the parcelable, then overwrites the placeholder with the written length.
    private static <T extends Parcelable> void writeNestedParcelable(Parcel parcel, T value, int flags) {
        int offset = parcel.dataPosition();
        parcel.writeInt(1);
        int nestedOffset = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(offset);
        // Example: a parcelable that writes 12 bytes leaves the prefix as 12. The length excludes
        // the prefix int itself.
        parcel.writeInt(end - nestedOffset);
        // Returning to end lets later writes append after the nested data instead of overwriting
        // it.
        parcel.setDataPosition(end);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> values, boolean isForce) {
        if (values == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        parcel.writeStringList(values);
        finishHeader(parcel, offset);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value,
                                       int flags, boolean isForce) {
        if (value == null) {
            if (isForce) writeFieldHeader(parcel, id, 0);
            return;
        }
        int offset = beginHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        finishHeader(parcel, offset);
    }

    // Packs the field id into the low 16 bits and the size into the high 16 bits.
    private static void writeFieldHeader(Parcel parcel, int id, int length) {
        // Example: id 3 with length 8 packs to 0x00080003. The lengths passed here are 0, 4 or 8.
        int value = id | (length << 16);
        parcel.writeInt(value);
    }

    /**
     * Frames a whole object under id 20293, the value readObjectHeader requires. The returned
     * payload offset must later go to endObject.
     */
    public static int writeHeader(Parcel parcel) {
        return beginHeader(parcel, 20293);
    }

    public static void endObject(Parcel parcel, int offset) {
        // Patches the total object size. It needs the exact offset from the matching writeHeader
        // call.
        finishHeader(parcel, offset);
    }

    // Writes a header with a placeholder size and returns where the payload starts.
    private static int beginHeader(Parcel parcel, int id) {
        // Setting all high bits tells ParcelReader.readSize that the size is the following int, so
        // payloads are not limited to 16 bits.
        parcel.writeInt(id | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Fills in the placeholder size left by beginHeader.
    private static void finishHeader(Parcel parcel, int offset) {
        int position = parcel.dataPosition();
        // offset minus 4 is the placeholder int from beginHeader. Example: offset 20 and position
        // 52 write 32 at position 16, a size that excludes the header and placeholder.
        parcel.setDataPosition(offset - 4);
        parcel.writeInt(position - offset);
        // Restores the write position to the end of the payload so the next field follows it.
        parcel.setDataPosition(position);
    }
}
