/*
 * Computes MD5 digests, raw or as lowercase hex, and CRC-32 checksums. Hex output reuses
 * ByteCodec's uppercase form and lowercases it. If the algorithm is unavailable, the stack trace
 * is printed and null reaches the hex result.
 */
package app.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class HashUtils {
    public static String md5HexOfString(String input) {
        // getBytes uses the platform default charset, so the same text can hash differently on
        // different platforms.
        return md5HexOfBytes(input.getBytes());
    }
    public static byte[] md5(byte[] input) {
        return digest(input, "MD5");
    }
    private static byte[] digest(byte[] input, String algorithm) {
        try {
            MessageDigest md5Digest = MessageDigest.getInstance(algorithm);
            md5Digest.update(input);
            return md5Digest.digest();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static long crc32(byte[] bytes, int offset, int len) {
        CRC32 crc = new CRC32();
        crc.update(bytes, offset, len);
        // The unsigned 32-bit checksum, held in a long.
        return crc.getValue();
    }
    private static String toLowerHex(byte[] input) {
        return (input == null) ? null : ByteCodec.toHex(input).toLowerCase();
    }
    public static String md5HexOfBytes(byte[] input) {
        return toLowerHex(md5(input));
    }
}
