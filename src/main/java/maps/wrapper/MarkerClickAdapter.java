/*
 * Forwards remote marker clicks to a GoogleMap.MarkerClickListener, wrapping each MarkerDelegate
 * in a fresh MarkerWrapper and returning the listener's boolean result to the remote caller.
 */
package maps.wrapper;

import app.maps.MarkerWrapper;
import app.maps.internal.MarkerDelegate;
import maps.remote.MarkerClickListenerStub;

final class MarkerClickAdapter extends MarkerClickListenerStub {
    final GoogleMap.MarkerClickListener listener;

    MarkerClickAdapter(GoogleMap googleMap, GoogleMap.MarkerClickListener markerClickListener) {
        listener = markerClickListener;
    }

    @Override
    public final boolean onMarkerClick(MarkerDelegate markerDelegate) {
        return listener.onMarkerClick(new MarkerWrapper(markerDelegate));
    }
}
