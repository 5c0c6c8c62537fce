/*
 * Forwards each Location arriving through extends_ to the app's LocationListener. It wraps the
 * location in a LocationChangedNotifier for its ListenerHolder.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.g0_2;

final class LocationListenerWrapper extends g0_2 {
    private final ListenerHolder<LocationListener> listenerHolder;

    LocationListenerWrapper(ListenerHolder<LocationListener> locationListenerHolder) {
        this.listenerHolder = locationListenerHolder;
    }

    @Override
    public final synchronized void extends_(Location location) {
        listenerHolder.notifyListener(new LocationChangedNotifier(this, location));
    }

}
