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

    /** Hex digits with no separator, e.g. "55aa01". */
    public static String toHex(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Hex bytes separated by spaces, e.g. "55 aa 01". */
    public static String toHexString(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** The bytes as signed decimal values, e.g. "[85, -86, 1]". */
    public static String bytesToString(byte[] data) {
        return Arrays.toString(data);
    }
}
