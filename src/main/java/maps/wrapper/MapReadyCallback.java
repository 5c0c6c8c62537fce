package maps.wrapper;

/**
 * A callback interface for when the map is ready to be used. Once an instance of this interface is set on a
 * MapView object, the onMapReady(GoogleMap) method is triggered when the map is ready to be used.
 */
public interface MapReadyCallback {

    /**
     * Receives a new GoogleMap wrapper each time MapReadyAdapter is notified.
     */
    void onMapReady(GoogleMap googleMap);

}
