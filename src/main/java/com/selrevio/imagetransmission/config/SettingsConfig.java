/*
 * Stores app settings in a private SharedPreferences file and loads camera undistortion data from
 * JSON. The static getters and setters each open the same preferences file and read or write one
 * key with a fixed default. Writes go through apply(), so memory updates at once and disk later.
 * The decode type is also cached in a static field. The singleton instance only serves the JSON
 * config: initConfig must run, and its background read must finish, before
 * getCameraUnDistortParameters is used.
 */
package com.selrevio.imagetransmission.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import com.google.gson.Gson;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import util.ThreadHub;

public class SettingsConfig {

    private static final String FILE_CONFIG = "settings";

    public static final String KEY_RTSP_URL_1 = "rtsp_urls_1";

    public static final String KEY_RTSP_URL_2 = "rtsp_urls_2";

    public static final String KEY_DECODE_TYPE = "decode_type";

    public static final String KEY_ENABLE_RECTIFY = "enable_rectify";

    private static final String KEY_SUPPORT_WIRELESS = "support_wireless";

    /**
     * Eagerly created singleton; only the JSON-config methods use it.
     */
    private static final SettingsConfig sConfig = new SettingsConfig();

    /**
     * Cache for the decode type; -1 means it has not yet been read from preferences.
     */
    private static int mDecodeType = -1;

    /**
     * Written by the executor thread in initConfig and read by callers on other threads; volatile
     * makes the new reference visible to them.
     */
    private volatile Config mConfig;

    private SettingsConfig() {
    }

    private static boolean getBooleanValue(Context context, String keyValue, boolean defValue) {
        final SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return setting.getBoolean(keyValue, defValue);
    }

    public static int getDecodeType(Context context) {
        // Reads preferences once, defaulting to 0, and later calls return the cached value. A
        // stored -1 cannot be told apart from the unread state, so it would be reread on every
        // call.
        if (mDecodeType == -1) {
            mDecodeType = getIntValue(context, KEY_DECODE_TYPE, 0);
        }
        return mDecodeType;
    }

    public static SettingsConfig getInstance() {
        return sConfig;
    }

    private static int getIntValue(Context context, String keyValue, int defValue) {
        final SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return setting.getInt(keyValue, defValue);
    }

    public static String getRtspUrlOne(Context context) {
        return getString(context, KEY_RTSP_URL_1, "192.168.144.25:37256");
    }

    public static String getRtspUrlTwo(Context context) {
        // Has no default, so this returns null when the second URL was never saved.
        return getString(context, KEY_RTSP_URL_2, null);
    }

    private static String getString(Context context, String keyValue, String defValue) {
        final SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return setting.getString(keyValue, defValue);
    }

    /**
     * Check if support wireless connection.
     */
    public static boolean getSupportWirelessConnection(Context context) {
        // Defaults to true, so ConnectionManager.checkUsbConnectState tries wireless unless this
        // was explicitly turned off.
        return getBooleanValue(context, KEY_SUPPORT_WIRELESS, true);
    }

    /**
     * if rectify camera
     */
    public static boolean isRectify(Context context) {
        return getBooleanValue(context, KEY_ENABLE_RECTIFY, false);
    }

    private static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory preferences immediately, writes to disk asynchronously and
        // reports no failure; saveInt and saveString follow the same pattern.
        editor.apply();
    }

    private static void saveInt(Context context, String key, int value) {
        SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = setting.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static void saveString(Context context, String key, String url) {
        SharedPreferences setting = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = setting.edit();
        editor.putString(key, url);
        editor.apply();
    }

    public static void setDecodeType(Context context, int type) {
        // The cache is updated before persisting, so getDecodeType sees the new value even before
        // the asynchronous write lands.
        mDecodeType = type;
        saveInt(context, KEY_DECODE_TYPE, type);
    }

    public static void setLogEnable(boolean enable) {
        Logcat.setLogEnable(enable);
    }

    public static void setRectify(Context context, boolean isRectify) {
        saveBoolean(context, KEY_ENABLE_RECTIFY, isRectify);
    }

    public static void setRtspUrlOne(Context context, String url) {
        saveString(context, KEY_RTSP_URL_1, url);
    }

    public static void setRtspUrlTwo(Context context, String url) {
        saveString(context, KEY_RTSP_URL_2, url);
    }

    public static void setSupportWirelessConnection(Context context, boolean support) {
        saveBoolean(context, KEY_SUPPORT_WIRELESS, support);
    }

    public CameraInfo.CameraUnDistortParameters getCameraUnDistortParameters() {
        // Throws NullPointerException while mConfig is still null: if initConfig was never called,
        // its background read has not finished, or the read hit an IOException.
        return mConfig.getCameraUnDistortParameters();
    }

    public void initConfig(Context context) {
        // The external-storage file takes priority; the bundled asset is used when that file is
        // missing or unreadable.
        final String filePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/SLog/config.json";

        File config = new File(filePath);

        final Executor executor = ThreadHub.getInstance().getExecutor();
        if (!config.exists() || !config.canRead()) {
            AssetManager assetManager = context.getAssets();
            // Reading runs on the ThreadHub executor, so initConfig returns before mConfig is set.
            executor.execute(() -> {
                try (final InputStream inputStream = assetManager.open("config.json")) {
                    // The buffer size comes from available(); the loop appends each chunk until
                    // read returns 0 or -1.
                    byte[] buffer = new byte[inputStream.available()];
                    int len;
                    StringBuilder builder = new StringBuilder();
                    while ((len = inputStream.read(buffer)) > 0) {
                        builder.append(new String(buffer, 0, len));
                    }
                    mConfig = new Gson().fromJson(builder.toString(), Config.class);
                    Logcat.d("configs from assets: " + mConfig);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } else {
            executor.execute(() -> {
                try (BufferedReader br = new BufferedReader(new FileReader(config))) {
                    String tmp;
                    StringBuilder builder = new StringBuilder();
                    while ((tmp = br.readLine()) != null) {
                        // readLine strips line terminators, so lines are joined directly before
                        // Gson parses the whole text.
                        builder.append(tmp);
                    }
                    mConfig = new Gson().fromJson(builder.toString(), Config.class);
                    Logcat.d("configs from file: " + mConfig);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }


}
