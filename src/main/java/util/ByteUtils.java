package util;

import java.util.Arrays;

/**
 * Byte array helpers of the video link's framing.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    /** length bytes of data from offset. */
    public static byte[] subBytes(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] subArray(byte[] data, int offset, int length) {
        return subBytes(data, offset, length);
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        return subBytes(data, offset, length);
    }

    /** The bytes of data from offset to its end. */
    public static byte[] copyFrom(byte[] data, int offset) {
        return Arrays.copyOfRange(data, offset, data.length);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /** A packet without payload bytes. */
    public static boolean isInvalidPacket(byte[] data) {
        return isEmpty(data);
    }

    /** Four bytes, little-endian. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** The bytes as signed decimal values, e.g. "[85, -86, 1]". */
    public static String bytesToString(byte[] data) {
        return Arrays.toString(data);
    }
}
