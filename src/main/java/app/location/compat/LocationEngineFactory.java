/*
 * Builds a LocationEngine2 by wrapping, in a CompatLocationEngine, the Mapbox engine that
 * LocationEngineProvider picks as best for the context.
 */
package app.location.compat;

import android.content.Context;

import com.mapbox.common.location.compat.LocationEngineProvider;

public final class LocationEngineFactory {
    public static LocationEngine2 create(Context context) {
        return new CompatLocationEngine(LocationEngineProvider.getBestLocationEngine(context));
    }
}
