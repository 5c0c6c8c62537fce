/*
 * Bridges the remote camera-idle callback to a GoogleMap.CameraIdleListener, forwarding each
 * onCameraIdle call unchanged to the listener passed in.
 */
package maps.wrapper;

import maps.remote.CameraIdleListenerStub;

final class CameraIdleAdapter extends CameraIdleListenerStub {
    final GoogleMap.CameraIdleListener listener;

    CameraIdleAdapter(GoogleMap googleMap, GoogleMap.CameraIdleListener cameraIdleListener) {
        listener = cameraIdleListener;
    }

    @Override
    public final void onCameraIdle() {
        listener.onCameraIdle();
    }
}
