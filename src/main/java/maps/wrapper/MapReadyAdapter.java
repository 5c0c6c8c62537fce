/*
 * Receives the remote map-ready notification and wraps the supplied MapDelegate in a new GoogleMap
 * before handing it to the app's MapReadyCallback.
 */
package maps.wrapper;

import maps.remote.MapDelegate;
import maps.remote.MapReadyCallbackStub;

final class MapReadyAdapter extends MapReadyCallbackStub {
    final MapReadyCallback callback;

    MapReadyAdapter(MapFragmentDelegate mapFragmentDelegate, MapReadyCallback mapReadyCallback) {
        callback = mapReadyCallback;
    }

    @Override
    public final void onMapReady(MapDelegate mapDelegate) {
        callback.onMapReady(new GoogleMap(mapDelegate));
    }
}
