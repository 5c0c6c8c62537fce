/*
 * Converts a fixed set of dp sizes into whole-pixel thresholds for the gesture classes. On screens
 * whose layout size is at least 4, the display density is first multiplied by 1.5. Instances are
 * created only through getInstance, which keeps one per density in a static cache. Each value is
 * fixed once the instance is built and is read through package-private getters.
 */
package app.gesture;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;

public class DensityConfig {
    private final int panSlop;
    private final int minDelta;
    private final int pinchDistance;
    private final int maxRange;
    private final int tapDistance;
    private final int tinySpacing;
    private final int smallInset;
    private final int longDistance;
    private final int gap;
    private final int margin;
    private final int jitterSlop;
    private final int touchSlop;
    private final int minTouchSize;

    /**
     * Keyed by density times 100 truncated to int, so a density of 2.625 maps to key 262.
     */
    static final SparseArray<DensityConfig> cache = new SparseArray<>(2);

    private DensityConfig(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        float density = displayMetrics.density;

        // Value 4 is Configuration.SCREENLAYOUT_SIZE_XLARGE; on such screens every threshold below
        // comes out 1.5 times larger.
        if (configuration.isLayoutSizeAtLeast(4)) {
            density *= 1.5f;
        }
        // Each value is dp times density, rounded half up by adding 0.5 before the int cast: at
        // density 2.0 touchSlop is (int) 30.5 = 30, and on an xlarge screen at the same density it
        // is (int) 45.5 = 45.
        this.touchSlop = (int) ((density * 15.0f) + 0.5f);
        this.minTouchSize = (int) ((density * 48.0f) + 0.5f);
        this.panSlop = (int) ((density * 27.0f) + 0.5f);
        this.gap = (int) ((density * 8.0f) + 0.5f);
        // margin and tinySpacing reuse gap and minDelta, so they always equal those values.
        this.margin = this.gap;
        this.pinchDistance = (int) ((density * 100.0f) + 0.5f);
        this.minDelta = (int) ((density * 2.0f) + 0.5f);
        this.jitterSlop = (int) ((density * 3.0f) + 0.5f);
        this.maxRange = (int) ((density * 150.0f) + 0.5f);
        this.tapDistance = (int) ((density * 63.0f) + 0.5f);
        this.longDistance = (int) ((density * 250.0f) + 0.5f);
        this.smallInset = (int) ((density * 4.0f) + 0.5f);
        this.tinySpacing = this.minDelta;
    }

    public static DensityConfig getInstance(Context context) {
        // A miss builds an instance from this context and stores it; later calls with the same key
        // return that instance whichever Context is passed.
        int key = (int) (context.getResources().getDisplayMetrics().density * 100.0f);
        DensityConfig instance = cache.get(key);
        if (instance == null) {
            instance = new DensityConfig(context);
            cache.put(key, instance);
        }
        return instance;
    }

    int getLongDistance() {
        return this.longDistance;
    }

    int getMargin() {
        return this.margin;
    }

    int getJitterSlop() {
        return this.jitterSlop;
    }

    int getSmallInset() {
        return this.smallInset;
    }

    int getTouchSlop() {
        return this.touchSlop;
    }

    int getTinySpacing() {
        return this.tinySpacing;
    }

    int getPinchDistance() {
        return this.pinchDistance;
    }

    int getMinDelta() {
        return this.minDelta;
    }

    int getMinTouchSize() {
        return this.minTouchSize;
    }

    int getMaxRange() {
        return this.maxRange;
    }

    int getPanSlop() {
        return this.panSlop;
    }

    int getTapDistance() {
        return this.tapDistance;
    }

    int getGap() {
        return this.gap;
    }
}
