/*
 * Static SharedPreferences helpers that catch every error, report it and return a default or do
 * nothing. A pair of methods stores strings encrypted with CipherUtil, using the API key bytes as
 * the key and their first half as the IV, with the ciphertext stored as text through Codec. The
 * key material lives in static fields shared by the whole process and is computed lazily on first
 * use. An instance holds only a hashed file name, while the static methods take the preferences
 * name as a parameter.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

public final class SecurePrefs {

    private String prefsFileName;
    static byte[] keyBytes;
    static byte[] ivBytes;

    public SecurePrefs(String name) {
        // All names made only of digits share one file name, the MD5 of "SPUtil".
        this.prefsFileName = (TextUtils.isDigitsOnly(name) ? Md5Util.md5Text("SPUtil") : Md5Util.md5Text(name));
    }

    /**
     * A null context yields an empty array that is not cached. An empty API key is not kept
     * either, so the next call tries resolveApiKey again. getBytes uses the platform default
     * charset.
     */
    private static byte[] deriveKey(Context context) {
        if (context == null) {
            return new byte[0];
        }
        if ((keyBytes != null) && (keyBytes.length > 0)) {
            return keyBytes;
        }
        keyBytes = AppInfo.resolveApiKey(context).getBytes();
        return keyBytes;
    }

    private static byte[] deriveKeyPartTwo(Context context) {
        if ((ivBytes != null) && (ivBytes.length > 0)) {
            return ivBytes;
        }
        // The IV is the first half of the key bytes. Example: a 32-byte key gives bytes 0 to 15; a
        // 5-byte key gives 2 bytes.
        ivBytes = Arrays.copyOfRange(deriveKey(context), 0, deriveKey(context).length / 2);
        return ivBytes;
    }

    /**
     * Any exception gives an empty array, which getEncryptedString turns into its returned string.
     */
    private static byte[] decrypt(Context context, byte[] input) {
        try {
            return CipherUtil.decrypt(deriveKey(context), input, deriveKeyPartTwo(context));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] encrypt(Context context, byte[] input) {
        try {
            return CipherUtil.encrypt(deriveKey(context), input, deriveKeyPartTwo(context));
        } catch (Throwable e) {
        }
        return new byte[0];
    }

    /**
     * Opens the named file in private mode on every call and returns defValue on any error.
     */
    public static boolean getBoolean2(Context context, String prefsName, String key, boolean defValue) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(key, defValue);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "gbv");
            return defValue;
        }
    }

    /**
     * Only stages the removal; the caller must still apply or commit the editor.
     */
    public static void removeKey(SharedPreferences.Editor editor, String key) {
        try {
            if ((editor != null) && (!TextUtils.isEmpty(key))) {
                editor.remove(key);
            }
        } catch (Throwable e) {
            CrashReporter.report(e, "sp", "rk");
        }
    }

    public static void putString(SharedPreferences.Editor editor, String key, String value) {
        try {
            // An empty value is skipped, so "" cannot be stored through this method.
            if ((editor == null) || (TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value))) {
                return;
            }
            editor.putString(key, value);
        } catch (Throwable e) {
            CrashReporter.report(e, "sp", "ps");
        }
    }

    public static String getString3(Context context, String prefsName, String key, String fallback) {
        // A null context returns null rather than the fallback.
        if (context == null) {
            return null;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            return sharedPreferences.getString(key, fallback);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "gsv");
            return fallback;
        }
    }

    public static int getInt2(Context context, String prefsName, String key, int defValue) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            return sharedPreferences.getInt(key, defValue);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "giv");
            return defValue;
        }
    }

    public static void putInt(SharedPreferences.Editor editor, String key, int value) {
        try {
            editor.putInt(key, value);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "putPrefsInt");
        }
    }

    /**
     * The default is fixed at 0, both for a missing key and on error.
     */
    public static long getLong2(Context context, String prefsName, String key) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            return sharedPreferences.getLong(key, 0L);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "glv");
        }
        return 0L;
    }

    public static void putLong(SharedPreferences.Editor editor, String key, long value) {
        try {
            if ((editor == null) || (TextUtils.isEmpty(key))) {
                return;
            }
            editor.putLong(key, value);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "plv");
        }
    }

    public static void putBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        try {
            editor.putBoolean(key, value);
        } catch (Throwable e) {
            ErrorReporter.reportException(e, "csp", "setPrefsStr");
        }
    }

    /**
     * A missing entry reads as "", which still goes through decoding and decryption; any failure
     * returns "".
     */
    public static String getEncryptedString(Context context, String prefsName, String key) {
        if (context == null) {
            return "";
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String rawValue = sharedPreferences.getString(key, "");
            byte[] encryptedBytes = Codec.decodeBytes(rawValue);
            byte[] decryptedBytes = decrypt(context, encryptedBytes);
            return Codec.bytesToString(decryptedBytes);
        } catch (Throwable e) {
        }
        return "";
    }

    public static void putEncryptedString(Context context, String prefsName, String key, String value) {
        // Unlike the put helpers above, this writes and applies at once through its own editor.
        if ((context == null) || (TextUtils.isEmpty(key)) || (TextUtils.isEmpty(value))) {
            return;
        }
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
            byte[] valueBytes = Codec.stringToBytes(value);
            byte[] encryptedBytes = encrypt(context, valueBytes);
            String encryptedString = Codec.encodeBytes(encryptedBytes);
            editor.putString(key, encryptedString);
            applyEdits(editor);
        } catch (Throwable e) {
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Returns null for a null context, an empty name or an error;
     * removeKey, putString, putLong and applyEdits accept a null editor and do nothing.
     */
    public static SharedPreferences.Editor getEditor(Context context, String prefsName) {
        try {
            if ((context == null) || (TextUtils.isEmpty(prefsName))) {
                return null;
            }
            return context.getSharedPreferences(prefsName, 0).edit();
        } catch (Throwable e) {
            CrashReporter.report(e, "sp", "ge");
        }
        return null;
    }

    public static void applyEdits(SharedPreferences.Editor editor) {
        if (editor == null) {
            return;
        }
        try {
            // apply() writes to disk asynchronously, so no commit result is returned.
            editor.apply();
        } catch (Throwable e) {
            CrashReporter.report(e, "sp", "cm");
        }
    }

}
