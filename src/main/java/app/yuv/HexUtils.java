package app.yuv;

import util.ByteUtils;

/**
 * Hex text of serial-link bytes for the log.
 */
public class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return ByteUtils.toHexString(data);
    }

    public static String toHexString(byte[] data) {
        return ByteUtils.toHex(data);
    }
}
