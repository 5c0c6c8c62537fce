/*
 * Decodes a field-tagged parcel layout. Each field starts with an int header whose low 16 bits are
 * the field id and whose high 16 bits are the size. When those high bits are all set, the size
 * follows as a separate int. A caller reads the end offset from readObjectHeader, then loops:
 * readRawInt for a header, getFieldId to pick the field, and the matching reader with that same
 * header. It finishes with ensureFullyRead(end). Every reader passes its id argument to readSize
 * as the header, so callers must hand over the full header int, not just the field id.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelReader {

    /**
     * The message gets the parcel's current position and total size appended, to locate where
     * decoding stopped.
     */
    public static class ParcelReadException extends RuntimeException {
        public ParcelReadException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /**
     * A boolean is a fixed 4-byte field, and any nonzero int reads as true.
     */
    public static boolean readBoolean(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 4);
        return parcel.readInt() != 0;
    }

    public static Bundle readBundle(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        // A size of 0 is what ParcelWriter emits for a null value with isForce, so no payload
        // follows and null is returned.
        if (length == 0) return null;
        Bundle bundle = parcel.readBundle();
        // Jumping to offset plus length puts the next header right after this field, whatever
        // number of bytes readBundle actually consumed.
        parcel.setDataPosition(offset + length);
        return bundle;
    }

    public static byte readByte(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 4);
        // A byte travels as a full 4-byte int, and the cast keeps only its low 8 bits.
        return (byte) parcel.readInt();
    }

    public static double readDouble(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 8);
        return parcel.readDouble();
    }

    public static float readFloat(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 4);
        return parcel.readFloat();
    }

    public static Float readFloatObject(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        // Size 0 marks a null Float. Any other size must be exactly 4, or checkSize throws.
        if (length == 0) return null;
        checkSize(parcel, id, length, 4);
        return parcel.readFloat();
    }

    public static int[] readIntArray(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        int[] array = parcel.createIntArray();
        parcel.setDataPosition(offset + length);
        return array;
    }

    public static Integer readInteger(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        if (length == 0) return null;
        checkSize(parcel, id, length, 4);
        return parcel.readInt();
    }

    /**
     * Fills the caller's list in place and leaves it untouched when the field has size 0.
     */
    public static void readList(Parcel parcel, int id, List election, ClassLoader loader) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return;
        parcel.readList(election, loader);
        parcel.setDataPosition(offset + length);
    }

    public static String readString(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        String string = parcel.readString();
        parcel.setDataPosition(offset + length);
        return string;
    }

    public static int readInt(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 4);
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int id) {
        checkFixedSize(parcel, id, 8);
        return parcel.readLong();
    }

    public static IBinder readStrongBinder(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        IBinder binder = parcel.readStrongBinder();
        parcel.setDataPosition(offset + length);
        return binder;
    }

    public static <T> T[] readTypedArray(Parcel parcel, int id, Parcelable.Creator<T> creator) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        T[] array = parcel.createTypedArray(creator);
        parcel.setDataPosition(offset + length);
        return array;
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, int id, Parcelable.Creator<T> creator) {
        int length = readSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (length == 0) return null;
        T parcelable = creator.createFromParcel(parcel);
        parcel.setDataPosition(dataPosition + length);
        return parcelable;
    }

    public static ArrayList<String> readStringList(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        ArrayList<String> list = parcel.createStringArrayList();
        parcel.setDataPosition(offset + length);
        return list;
    }

    public static <T> ArrayList<T> readTypedList(Parcel parcel, int id, Parcelable.Creator<T> creator) {
        int length = readSize(parcel, id);
        int offset = parcel.dataPosition();
        if (length == 0) return null;
        ArrayList<T> list = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(offset + length);
        return list;
    }

    /**
     * Works for fixed and variable fields alike, since both carry their size in or after the
     * header. Callers use it for ids they do not handle.
     */
    public static void skipUnknownField(Parcel parcel, int id) {
        int length = readSize(parcel, id);
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    /**
     * Reads the next header int without interpreting it, for use with getFieldId and the readers.
     */
    public static int readRawInt(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * Any position other than end throws, whether decoding stopped short or ran past the object.
     */
    public static void ensureFullyRead(Parcel parcel, int end) {
        int offset = parcel.dataPosition();
        if (offset != end) {
            throw new ParcelReadException("Overread allowed size end=" + end, parcel);
        }
    }

    /**
     * The size is read before the id check, so an extended header's size int is consumed either
     * way. The id must be 20293, the value ParcelWriter.writeHeader writes.
     */
    public static int readObjectHeader(Parcel parcel) {
        int head = readRawInt(parcel);
        int length = readSize(parcel, head);
        int offset = parcel.dataPosition();
        if (getFieldId(head) != 20293) {
            throw new ParcelReadException("Expected object header. Got 0x" + Integer.toHexString(head), parcel);
        }
        int end = offset + length;
        // end below offset catches an int overflow from a huge or negative length, and end beyond
        // dataSize catches sizes past the parcel. Example: offset 8 and length 100 give end 108,
        // which throws when dataSize is 60.
        if (end < offset || end > parcel.dataSize()) {
            throw new ParcelReadException("Size read is invalid start=" + offset + " end=" + end, parcel);
        }
        return end;
    }

    public static int getFieldId(int head) {
        // Example: header 0xFFFF0003 gives field id 3.
        return head & 0xFFFF;
    }

    /**
     * The size must equal the expected width exactly. For instance, a long field whose header
     * carries size 4 throws rather than reading 8 bytes.
     */
    private static void checkFixedSize(Parcel parcel, int id, int size) {
        int length = readSize(parcel, id);
        if (length != size) {
            String hex = Integer.toHexString(length);
            throw new ParcelReadException("Expected size " + size + " got " + length + " (0x" + hex + ")", parcel);
        }
    }

    /**
     * Checks a size that was already read, so callers can first treat 0 as null.
     */
    private static void checkSize(Parcel parcel, int id, int length, int size) {
        if (length != size) {
            String hex = Integer.toHexString(length);
            throw new ParcelReadException("Expected size " + size + " got " + length + " (0x" + hex + ")", parcel);
        }
    }

    // The size sits in the high 16 bits of the header, or follows as its own int when those bits are all set.
    public static int readSize(Parcel parcel, int head) {
        if ((head & 0xFFFF0000) != 0xFFFF0000) {
            // Example: head 0x00080003 does not have all high bits set, so the size is 8. The mask
            // drops the sign bits that the arithmetic shift copies in.
            return head >> 16 & 0xFFFF;
        } else {
            return parcel.readInt();
        }
    }
}
