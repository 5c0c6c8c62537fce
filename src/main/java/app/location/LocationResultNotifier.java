/*
 * Delivers one LocationResult to a LocationCallback through onLocationResult when ListenerHolder
 * runs it. The wrapper passed to the constructor is not stored.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

final class LocationResultNotifier implements ListenerHolder.Notifier {

    final LocationResult result;

    LocationResultNotifier(LocationCallbackWrapper wrapper, LocationResult locationResult) {
        this.result = locationResult;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((LocationCallback) listener).onLocationResult(result);
    }

    /**
     * Failed deliveries are dropped without action.
     */
    @Override
    public final void onNotifyListenerFailed() {
    }
}
