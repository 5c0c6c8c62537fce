package maps.wrapper;

/**
 * A callback interface that receives a {@link BaseMapView.InitResult}.
 */
public interface CameraUpdateCallback {

    /**
     * Has a single abstract method, so it can be supplied as a lambda.
     */
    void onCameraUpdate(BaseMapView.InitResult result);

}
