/*
 * Caches the app's identity data in static fields: package name, version name, label, API key, and
 * a string made of the signing-certificate digest plus the package name. Each getter returns its
 * cached value once that value is non-empty. Otherwise it asks PackageManager, stores the answer,
 * and on failure reports the error and returns whatever is cached. The API key comes from manifest
 * meta-data, with a 32-character key read from a "k.store" file as the fallback; setApiKey can
 * fill it in beforehand. isPackageValid runs the cached signature string, then the package name,
 * through the character filter in isValidPackageName.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class AppInfo {
    /**
     * Set by getSignatureHash and reset to null by isPackageValid when it fails the character
     * check.
     */
    static String signatureHash;
    /**
     * Once true, isPackageValid returns true without checking again.
     */
    static boolean nameValid;
    private static String appLabel = "";
    private static String versionName = "";
    private static String packageName = "";
    private static String apiKey = "";

    /**
     * Returns "" when the file is missing, when the decoded text is not exactly 32 characters, or
     * on error; on error the file is also deleted, so later calls return "" at the existence
     * check.
     */
    private static String readKeyStore(Context context) {
        String filePath = CrashReporter2.getFilePath(context, "k.store");
        File file = new File(filePath);
        if (!file.exists()) {
            return "";
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read call.
            byte[] readBytes = new byte[fis.available()];
            fis.read(readBytes);

            String storedKey = Codec.bytesToString(readBytes);
            if (storedKey.length() == 32) {
                return storedKey;
            }
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gKe");
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Throwable deleteError) {
                deleteError.printStackTrace();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable closeError) {
                    closeError.printStackTrace();
                }
            }

        }
        return "";
    }


    /**
     * 获取当前应用的包名
     */
    public static String getPackageName(Context context) {
        try {
            // A null value, which isPackageValid can leave behind, also leads to a fresh lookup
            // from the context.
            if ((packageName != null) && (!"".equals(packageName))) {
                return packageName;
            } else {
                packageName = context.getPackageName();
                if (!isValidPackageName(packageName)) {
                    packageName = context.getPackageName();
                }
                return packageName;
            }
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gpck");
            return packageName;
        }
    }


    private static String readApiKey(Context context)
            throws PackageManager.NameNotFoundException {
        // Only queries the manifest while the cache is null or empty, so an empty key store result
        // means the next call queries again.
        if (apiKey == null || apiKey.equals("")) {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Returns the cached, still empty, value when there is no application info or no
            // meta-data bundle.
            if (applicationInfo == null) {
                return apiKey;
            }
            BaseBundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                return apiKey;
            }
            apiKey = metaData.getString("com.amap.api.v2.apikey");
            // getString gives null when the meta-data entry is absent, which triggers the
            // key-store fallback.
            if (apiKey == null) {
                apiKey = readKeyStore(context);
            }
        }
        return apiKey;
    }

    /**
     * 获得api key
     */
    public static String getApiKey(Context context) {
        // Same lookup as resolveApiKey but without initialisation; a failure is only printed, and
        // the cached key is returned.
        try {
            String key = readApiKey(context);
            return key;
        } catch (Throwable e) {
            e.printStackTrace();
            return apiKey;
        }
    }

    /**
     * 获取应用的版本名
     */
    public static String getVersionName(Context context) {
        try {
            if ((versionName != null) && (!"".equals(versionName))) {
                return versionName;
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
                // The cache may hold null here, so the caller gets "" and the next call fetches
                // again.
                return versionName == null ? "" : versionName;
            }
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gAV");
            return versionName == null ? "" : versionName;
        }
    }


    /**
     * Checks in order and returns on the first match: the sticky flag, then signatureHash, then
     * packageName. The first non-empty value decides the result, and a failing value is cleared to
     * null. Example: signatureHash "0A:FF:a.b" passes and returns true, while "0A:FF:a b" is
     * cleared and returns false. When both values are empty, or any error occurs, the method
     * returns true.
     */
    static boolean isPackageValid() {
        try {
            if (nameValid) {
                return true;
            } else if (isValidPackageName(signatureHash)) {
                nameValid = true;
                return true;
            } else if (!TextUtils.isEmpty(signatureHash)) {
                nameValid = false;
                signatureHash = null;
                return false;
            } else if (isValidPackageName(packageName)) {
                nameValid = true;
                return true;
            } else if (!TextUtils.isEmpty(packageName)) {
                nameValid = false;
                packageName = null;
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * 获取应用签名值
     */
    public static String getSignatureHash(Context context) {
        try {
            // Only the first signer's certificate is hashed, using the digest algorithm whose name
            // Codec decodes.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            byte[] bytes = sign.toByteArray();
            byte[] output = MessageDigest.getInstance(Codec.decodeString("IU0hBMQ"))
                    .digest(bytes);
            StringBuffer stringBuffer = new StringBuffer();
            // Each digest byte becomes two uppercase hex digits followed by a colon. Example:
            // bytes {0x0A, 0xFF} with package "a.b" give "0A:FF:a.b".
            for (int i = 0; i < output.length; i++) {
                String hex = Integer.toHexString(output[i] & 0xFF)
                        .toUpperCase(Locale.US);
                // toHexString drops the leading zero, so 0x0A would otherwise appear as "A".
                if (hex.length() == 1) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(hex);
                stringBuffer.append(":");
            }
            String samplePackageName = packageInfo.packageName;

            if (isValidPackageName(samplePackageName)) {
                samplePackageName = packageInfo.packageName;
            }

            // When a package name is already cached, that value replaces the one from PackageInfo.
            if (!TextUtils.isEmpty(packageName)) {
                samplePackageName = getPackageName(context);
            }

            signatureHash = stringBuffer.append(samplePackageName).toString();
            return signatureHash;
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gsp");
            // On failure the previously computed value, possibly null, is returned.
            return signatureHash;
        }
    }


    /**
     * 设置api key
     */
    static void setApiKey(String key) {
        // An empty key is ignored, so it cannot erase a key already resolved.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        apiKey = key;
    }

    /**
     * 获取apk的名称
     */
    public static String getAppLabel(Context context) {
        try {
            if (!"".equals(appLabel)) {
                return appLabel;
            } else {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                // Once cached, a non-empty label is never refreshed.
                appLabel = (String) packageManager.getApplicationLabel(applicationInfo);
                return appLabel;
            }
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gAN");
            return appLabel;
        }
    }

    /**
     * 获取api key
     */
    public static String resolveApiKey(Context context) {
        try {
            // Initialisation failures are ignored so that the key lookup still runs.
            AppInitializer.init(context);
        } catch (Throwable e) {
        }
        try {
            String key = readApiKey(context);
            return key;
        } catch (Throwable e) {
            CrashReporter.report(e, "AI", "gKy");
            return apiKey;
        }
    }


    /**
     * Accepts a non-empty string only if every character lies in 'A'..'z', '0'..':' or is '.'. The
     * range 'A'..'z' also covers characters between the letter ranges, such as '_'. Example:
     * "com.app_1" passes, while "com-app" stops at '-'. On a rejected character the name is logged
     * with "errorPackage" before false is returned. Null or empty input returns false without
     * logging.
     */
    private static boolean isValidPackageName(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            packageName.toCharArray();
            char[] charArray = packageName.toCharArray();
            int n = charArray.length;
            for (int i = 0; i < n; i++) {
                char c = charArray[i];
                if (('A' <= c && c <= 'z') || ('0' <= c && c <= ':') || (c == '.')) {
                } else {
                    try {
                        ErrorReporter.logEvent(Codec.getContext(), packageName, "errorPackage");
                    } catch (Throwable e) {
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
