/*
 * Delivers remote location-change events to a GoogleMap.MyLocationChangeListener by unwrapping the
 * IObjectWrapper payload into a Location.
 */
package maps.wrapper;

import android.location.Location;

import app.dynamic.IObjectWrapper;
import app.dynamic.ObjectWrapper;
import maps.remote.MyLocationChangeListenerStub;

final class MyLocationChangeAdapter extends MyLocationChangeListenerStub {
    final GoogleMap.MyLocationChangeListener listener;

    MyLocationChangeAdapter(GoogleMap googleMap, GoogleMap.MyLocationChangeListener myLocationChangeListener) {
        listener = myLocationChangeListener;
    }

    @Override
    public final void onMyLocationChange(IObjectWrapper iObjectWrapper) {
        // The cast throws ClassCastException if the wrapped object is not a Location.
        listener.onMyLocationChanged((Location) ObjectWrapper.unwrap(iObjectWrapper));
    }
}
