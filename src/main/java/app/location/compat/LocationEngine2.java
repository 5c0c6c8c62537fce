/*
 * Starts location updates delivered on a given Looper, stops them for the same callback, or
 * fetches the last known location.
 */
package app.location.compat;

import android.os.Looper;

public interface LocationEngine2 {
    void requestLocationUpdates(LocationRequest2 request, LocationCallback<LocationResult2> callback, Looper looper);
    void removeLocationUpdates(LocationCallback<LocationResult2> callback);
    void getLastLocation(LocationCallback<LocationResult2> callback);
}
