/*
 * Routes snapshot results from the remote side to a GoogleMap.SnapshotReadyListener; both callback
 * forms end in the same onSnapshotReady call.
 */
package maps.wrapper;

import android.graphics.Bitmap;

import app.dynamic.IObjectWrapper;
import app.dynamic.ObjectWrapper;
import maps.remote.SnapshotReadyCallbackStub;

final class SnapshotAdapter extends SnapshotReadyCallbackStub {
    final GoogleMap.SnapshotReadyListener listener;

    SnapshotAdapter(GoogleMap googleMap, GoogleMap.SnapshotReadyListener snapshotReadyListener) {
        listener = snapshotReadyListener;
    }

    @Override
    public final void onSnapshotReadyObject(IObjectWrapper iObjectWrapper) {
        // The wrapped form is unwrapped and cast, so a non-Bitmap payload throws
        // ClassCastException.
        listener.onSnapshotReady((Bitmap) ObjectWrapper.unwrap(iObjectWrapper));
    }

    @Override
    public final void onSnapshotReady(Bitmap bitmap) {
        listener.onSnapshotReady(bitmap);
    }
}
