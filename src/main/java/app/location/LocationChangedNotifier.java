/*
 * Delivers one Location to a LocationListener through onLocationChanged when ListenerHolder runs
 * it. The wrapper passed to the constructor is not stored.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationChangedNotifier implements ListenerHolder.Notifier {
    final Location location;

    LocationChangedNotifier(LocationListenerWrapper locationListenerWrapper, Location location) {
        this.location = location;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationListener) listener).onLocationChanged(location);
    }

    /**
     * Failed deliveries are dropped without action.
     */
    @Override
    public final void onNotifyListenerFailed() {
    }
}
