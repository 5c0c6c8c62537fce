/*
 * Passes each remote map-click event to a GoogleMap.MapClickListener, handing over the tapped
 * LatLng exactly as received, without conversion or null checks.
 */
package maps.wrapper;

import com.google.android.gms.maps.model.LatLng;

import maps.remote.MapClickListenerStub;

final class MapClickAdapter extends MapClickListenerStub {
    final GoogleMap.MapClickListener listener;

    MapClickAdapter(GoogleMap googleMap, GoogleMap.MapClickListener mapClickListener) {
        listener = mapClickListener;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        listener.onMapClick(latLng);
    }
}
