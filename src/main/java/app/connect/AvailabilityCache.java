/*
 * Stores availability status codes for each requested API version, and calls
 * isGooglePlayServicesAvailable on the wrapped object only when no cached entry can answer. A
 * cached 0 for a higher version is reused for any lower one.
 */
package app.connect;

import android.content.Context;
import android.util.SparseIntArray;

public final class AvailabilityCache {
    private final SparseIntArray statusCache = new SparseIntArray();
    private com.google.android.gms.common.ne availability;

    public AvailabilityCache(com.google.android.gms.common.ne googleApiAvailability) {
        Preconditions.checkNotNullReference(googleApiAvailability);
        availability = googleApiAvailability;
    }

    /**
     * The context is not used. -1 is the miss marker that SparseIntArray.get returns for an absent
     * key.
     */
    public final int getCachedStatus(Context context, int apiVersion) {
        return statusCache.get(apiVersion, -1);
    }

    public final void clear() {
        statusCache.clear();
    }

    public final int resolveStatus(Context context, com.google.android.gms.common.api.l_2.ba_2 connectionResult) {
        Preconditions.checkNotNullReference(context);
        Preconditions.checkNotNullReference(connectionResult);
        // When final_() is false, no lookup is made and 0 is returned without touching the cache.
        if (!connectionResult.final_()) {
            return 0;
        }
        int apiVersion = connectionResult.super_();
        int cached = getCachedStatus(context, apiVersion);
        if (cached == -1) {
            // A newer version already cached as available means this one is available too
            int index = 0;
            while (true) {
                if (index < statusCache.size()) {
                    int key = statusCache.keyAt(index);
                    if (key <= apiVersion || statusCache.get(key) != 0) {
                        index++;
                    } else {
                        cached = 0;
                        break;
                    }
                } else {
                    cached = -1;
                    break;
                }
            }
            if (cached == -1) {
                cached = availability.isGooglePlayServicesAvailable(context, apiVersion);
            }
            // Whatever the query returned is stored, so a stored -1 still reads as a miss and is
            // queried again next time.
            statusCache.put(apiVersion, cached);
            return cached;
        }
        return cached;
    }
}
