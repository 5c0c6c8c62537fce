/*
 * Wraps a Mapbox LocationEngineResult so callers see only its last location; equals, hashCode and
 * toString all delegate to the wrapped result.
 */
package app.location.compat;

import android.location.Location;

import com.mapbox.common.location.compat.LocationEngineResult;

import java.util.Objects;

public final class LocationResult2 {
    private final LocationEngineResult result;

    /**
     * Package-private, so only code in app.location.compat wraps engine results; the result is
     * stored as given, without a null check.
     */
    LocationResult2(LocationEngineResult result) {
        this.result = result;
    }

    public Location getLastLocation() {
        return result.getLastLocation();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && LocationResult2.class == o.getClass()) {
            LocationResult2 that = (LocationResult2) o;
            return Objects.equals(this.result, that.result);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(result);
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
