/*
 * Lists the operations the fused location service exposes, from mock control through location
 * queries to registration requests. FusedLocationManager obtains the implementation from its
 * holder's getService.
 */
package app.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.ly_2;

import app.common.BaseMapView;

public interface IFusedLocationService extends IInterface {

    void setMockMode(boolean mockMode);
    void setMockLocation(Location mockLocation);
    /**
     * One entry point for both adds and removals. The request's op code, 1 or 2, selects which.
     */
    void dispatchRequest(LocationUpdateRequest request);
    void removeLocationUpdates(PendingIntent pendingIntent);
    void requestLocationUpdatesWithInterval(long interval, boolean enabled, PendingIntent pendingIntent);
    void requestPendingLocationUpdates(PendingIntent pendingIntent, BaseMapView baseMapView);
    void flushLocations(ILocationCallback callback);
    /**
     * Results are per package name; the manager passes its own.
     */
    LocationAvailability getLastLocationAvailability(String packageName);
    Location getLastLocation(String packageName);
    @Deprecated
    Location getLastLocationDeprecated();
    void requestLocationUpdates(ly_2 locationRequestInternal, PendingIntent pendingIntent, BaseMapView baseMapView);
    /**
     * removeAllListeners uses this with op code 2 to drop intent callbacks.
     */
    void sendRequestUpdate(LocationRequestUpdate requestUpdate);
}
