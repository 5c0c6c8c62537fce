package device.packages;

import android.content.Context;

import platform.VersionUtils;

/**
 * Reports whether the app is running as an instant app. The answer is cached in static fields for
 * the last application context seen, and all access is serialised by the class lock.
 */
public class InstantAppChecker {

    private static Context lastContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp2(Context context) {
        Context appContext = context.getApplicationContext();
        // A cache hit needs the very same application context object, compared by identity. A
        // different context recomputes the answer.
        if (lastContext != null && cachedResult != null && lastContext == appContext) {
            return cachedResult;
        } else {
            cachedResult = null;
            boolean isInstantApp = false;
            if (VersionUtils.isAtLeastOreo()) {
                isInstantApp = appContext.getPackageManager().isInstantApp();
            } else {
                // Older platforms: the instant apps runtime class is only present inside an instant app.
                try {
                    // This uses the class loader of the context that was passed in, not the
                    // application context.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    isInstantApp = true;
                    cachedResult = true;
                } catch (ClassNotFoundException e) {
                    isInstantApp = false;
                }
            }

            // The class-found branch has already stored true. Every other path stores the computed
            // flag here, so cachedResult is never null when it is returned.
            if (cachedResult == null) {
                cachedResult = isInstantApp;
            }

            lastContext = appContext;
            return cachedResult;
        }
    }
}
