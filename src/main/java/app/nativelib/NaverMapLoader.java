/*
 * Makes at most one attempt to load the navermap native library. It uses NativeLibraryLoader when
 * an application context was set, and otherwise, or if that fails, System.loadLibrary.
 */
package app.nativelib;

import android.annotation.SuppressLint;
import android.content.Context;

import app.loader.NativeLibraryLoader;

public class NaverMapLoader {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;

    private static volatile boolean loaded;

    public static void loadNativeLibrary() {
        if (loaded)
            return;
        Context context;
        synchronized (NaverMapLoader.class) {
            if (loaded)
                return;
            // The flag is set before loading, so later calls return at once even if this attempt
            // throws.
            loaded = true;

            context = appContext;
        }

        if (context != null) {
            try {
                NativeLibraryLoader.loadLibrary(context, "navermap");
                return;
            } catch (Throwable ignored) {
                // Fall back to the system loader below
            }
        }
        System.loadLibrary("navermap");
    }

    /**
     * Keeps only the first context's application context. A null context throws
     * NullPointerException while none is stored.
     */
    public static void setAppContext(Context context) {
        if (appContext != null)
            return;
        synchronized (NaverMapLoader.class) {
            if (appContext == null)
                appContext = context.getApplicationContext();
        }
    }
}
