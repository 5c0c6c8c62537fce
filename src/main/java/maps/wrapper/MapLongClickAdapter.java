/*
 * Passes each remote long-press event to a GoogleMap.MapLongClickListener, handing over the
 * pressed LatLng exactly as received, without conversion or null checks.
 */
package maps.wrapper;

import com.google.android.gms.maps.model.LatLng;

import maps.remote.LongClickListenerStub;

final class MapLongClickAdapter extends LongClickListenerStub {
    final GoogleMap.MapLongClickListener listener;

    MapLongClickAdapter(GoogleMap googleMap, GoogleMap.MapLongClickListener mapLongClickListener) {
        listener = mapLongClickListener;
    }

    @Override
    public final void onMapLongClick(LatLng latLng) {
        listener.onMapLongClick(latLng);
    }
}
