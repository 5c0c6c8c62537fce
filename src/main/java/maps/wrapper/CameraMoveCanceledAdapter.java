/*
 * Adapts a GoogleMap.CameraMoveCanceledListener to the remote map-loaded callback stub: each
 * onMapLoaded call from the remote side is delivered as onCameraMoveCanceled.
 */
package maps.wrapper;

import maps.remote.MapLoadedCallbackStub;

final class CameraMoveCanceledAdapter extends MapLoadedCallbackStub {
    final GoogleMap.CameraMoveCanceledListener listener;

    CameraMoveCanceledAdapter(GoogleMap googleMap, GoogleMap.CameraMoveCanceledListener cameraMoveCanceledListener) {
        listener = cameraMoveCanceledListener;
    }

    @Override
    public final void onMapLoaded() {
        listener.onCameraMoveCanceled();
    }
}
