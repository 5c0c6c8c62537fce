package maps.wrapper;

import com.google.android.gms.maps.model.LatLng;

import maps.remote.MapClickListenerStub;

/**
 * Created per setter call in GoogleMap. Passing null there sends null to the remote side instead.
 */
final class MapLongClickAdapter extends MapClickListenerStub {
    final GoogleMap.MapLongClickListener listener;

    MapLongClickAdapter(GoogleMap googleMap, GoogleMap.MapLongClickListener mapLongClickListener) {
        listener = mapLongClickListener;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        listener.onMapLongClick(latLng);
    }
}
