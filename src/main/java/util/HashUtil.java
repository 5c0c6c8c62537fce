package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in lower-case hex, as RTSP digest authentication uses it.
 */
public class HashUtil {

    private HashUtil() {
    }

    public static String hash(byte[] data) {
        try {
            return ByteUtils.toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
