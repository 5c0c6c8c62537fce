package app.yuv;

import app.data.ByteCodec;

/**
 * Hex text of serial-link bytes for the log.
 */
public class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return ByteCodec.toSpacedHex(data);
    }

    public static String toHexString(byte[] data) {
        return ByteCodec.toHex(data);
    }
}
