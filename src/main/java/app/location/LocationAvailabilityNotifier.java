/*
 * Delivers one LocationAvailability value to a LocationCallback when ListenerHolder runs it. The
 * wrapper passed to the constructor is not kept.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {

    final LocationAvailability availability;

    LocationAvailabilityNotifier(LocationCallbackWrapper wrapper, LocationAvailability locationAvailability) {
        this.availability = locationAvailability;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationAvailability(availability);
    }

    /**
     * Failed deliveries are dropped without action.
     */
    @Override
    public final void onNotifyListenerFailed() {
    }
}
