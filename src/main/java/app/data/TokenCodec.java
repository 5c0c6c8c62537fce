/*
 * Turns a string into a Base64 token and back: the string's bytes get a 4-byte little-endian CRC32
 * prefix, and the whole is encrypted with AES in CTR mode under fixed key and IV bytes. decrypt
 * reverses the steps and returns null when the stored checksum does not match the decrypted text
 * or any step throws.
 */
package app.data;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenCodec {

    /**
     * AES needs a key of 16, 24 or 32 bytes and a 16-byte IV; both come from these strings in the
     * platform charset.
     */
    private static final byte[] KEY = "KEY_PLACEHOLDER_".getBytes();
    private static final byte[] IV = "IV_PLACEHOLDER__".getBytes();

    /**
     * token解密
     */
    public static String decrypt(String token) {
        try {
            byte[] tokenbin = Base64.decode(token, Base64.DEFAULT);
            byte[] value = decryptBytes(tokenbin);
            // The mask reads the stored checksum as unsigned, matching the long that crc32
            // returns; input under 4 bytes throws and ends in null.
            long crc = ByteCodec.LittleEndian.readInt(value, 0) & 0x00000000FFFFFFFFL;
            if (crc == HashUtils.crc32(value, 4, value.length - 4)) {
                return new String(value, 4, value.length - 4);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * token加密
     */
    public static String encrypt(String value) {
        try {
            byte[] data = value.getBytes();
            long crc = HashUtils.crc32(data, 0, data.length);
            byte[] tempdata = new byte[4 + data.length];
            // The int cast keeps the low 32 bits of the checksum.
            ByteCodec.LittleEndian.writeInt(tempdata, 0, (int) crc);
            System.arraycopy(data, 0, tempdata, 4, data.length);
            byte[] tempevalue = encryptBytes(tempdata);
            return Base64.encodeToString(tempevalue, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] decryptBytes(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        // CTR with no padding gives ciphertext as long as its input, and because the same key and
        // IV are used every time, encryptBytes and decryptBytes produce the same keystream.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(data);
    }

    private static byte[] encryptBytes(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(KEY, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(data);
    }
}
