/*
 * Hashes strings or byte arrays with one algorithm, whose name each call gets from
 * Codec.decodeString, and returns the digest as hex text. String input goes through Codec.toBytes
 * before hashing. The two string entry points differ in error handling: md5Text reports failures
 * to CrashReporter and hexes an empty array, while md5Hex prints the stack trace and uses
 * Codec.toHex.
 */
package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public final class Md5Util {
    private static byte[] md5DigestSafe(String str) {
        try {
            return md5Digest(str);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Any failure yields a zero-length array rather than null.
        return new byte[0];
    }

    /**
     * 计算MD5文本
     *
     * @param str 输入字符串
     * @return MD5十六进制字符串
     */
    public static String md5Text(String str) {
        // A null string short-circuits to null before any hashing.
        if (str == null) {
            return null;
        }
        return Codec.toHexString(md5DigestOrEmpty(str));
    }

    private static byte[] md5Digest(String str) throws NoSuchAlgorithmException {
        if (str == null) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance(Codec.decodeString("ETUQ1"));
        digest.update(Codec.toBytes(str));
        return digest.digest();
    }

    private static byte[] digestWithAlgorithm(byte[] data, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data);
            return digest.digest();
        } catch (Throwable throwable) {
            CrashReporter.report(throwable, "MD5", "gmb");
            // Failure gives null here, not the empty array the string helpers return.
            return null;
        }
    }

    /**
     * 计算MD5十六进制字符串
     *
     * @param data 输入字节数组
     * @return MD5十六进制字符串
     */
    public static String hexDigest(byte[] data) {
        return Codec.toHexString(digestWithAlgorithm(data, Codec.decodeString("ETUQ1")));
    }

    /**
     * 计算MD5十六进制字符串
     *
     * @param str 输入字符串
     * @return MD5十六进制字符串
     */
    public static String md5Hex(String str) {
        return Codec.toHex(md5DigestSafe(str));
    }

    private static byte[] md5DigestOrEmpty(String str) {
        try {
            return md5Digest(str);
        } catch (Throwable throwable) {
            CrashReporter.report(throwable, "MD5", "gmb");
        }
        return new byte[0];
    }
}
