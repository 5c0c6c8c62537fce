/*
 * Bridges service events to an app LocationCallback held in a ListenerHolder. Each event is
 * wrapped in a notifier and handed to the holder, which invokes the callback. FusedLocationManager
 * keeps one wrapper per listener key and calls unregister on removal.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.d0_2;

final class LocationCallbackWrapper extends d0_2 {

    private final ListenerHolder<LocationCallback> listenerHolder;

    LocationCallbackWrapper(ListenerHolder<LocationCallback> locationListenerHolder) {
        this.listenerHolder = locationListenerHolder;
    }

    /**
     * After clearing, events that still arrive no longer reach the app callback.
     */
    public final synchronized void unregister() {
        listenerHolder.clear();
    }

    @Override
    public final void k(LocationAvailability locationAvailability) {
        listenerHolder.notifyListener(new LocationAvailabilityNotifier(this, locationAvailability));
    }

    @Override
    public final void private_(LocationResult locationResult) {
        listenerHolder.notifyListener(new LocationResultNotifier(this, locationResult));
    }

}
