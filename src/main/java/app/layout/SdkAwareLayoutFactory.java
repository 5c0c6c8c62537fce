/*
 * Chooses which RandomSource2 createFactory returns, based on the Android SDK level. It returns a
 * ThreadLocalRandomProvider when the level is at least UPSIDE_DOWN_CAKE or cannot be read;
 * otherwise it returns whatever BaseFactory's createFactory gives. The level is read once, by
 * reflection, when the nested holder class is first initialized, and is then cached.
 */
package app.layout;

import android.os.Build;

import java.lang.reflect.Field;

import app.platform.BaseFactory;
import app.random.RandomSource2;
import app.random2.ThreadLocalRandomProvider;

/**
 * Uses the thread-local provider when the SDK level is unknown or at least 34.
 */
public class SdkAwareLayoutFactory extends BaseFactory {
    /**
     * The JVM initializes this class on the first access to its fields, so the reflective lookup
     * runs at most once per class loader.
     */
    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();

        /**
         * The SDK_INT value read through reflection, or null if it is unavailable or not positive.
         */
        public static final Integer SDK_INT;

        static {
            Integer res;

            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field fldVal = versionClass.getField("SDK_INT");
                Object val = fldVal.get(null);

                res = (val instanceof Integer) ? ((Integer) val) : null;
            } catch (Throwable t) {
                res = null;
            }

            // Any failure, any non-Integer value, and any value of zero or less all become null.
            SDK_INT = (res != null) && (res > 0) ? res : null;
        }
    }

    private boolean isSdkAtLeast(int apiLevel) {
        Integer sdkVersion = SdkVersionHolder.SDK_INT;
        // Null counts as passing. Example: with SDK_INT 33 and apiLevel 34 the result is false, so
        // createFactory falls back to super.
        return (sdkVersion == null) || (sdkVersion >= apiLevel);
    }

    @Override
    public RandomSource2 createFactory() {
        if (isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
            return new ThreadLocalRandomProvider();
        } else {
            return super.createFactory();
        }
    }
}
