/*
 * Adapts a remote map fragment delegate to the LifecycleDelegate interface so host lifecycle
 * events reach the remote side, and places the remote map view inside a host container. Each
 * lifecycle method makes one remote call and rethrows RemoteException as MapRuntimeException.
 * mapView is set only by onCreateView, and getMapAsync wraps the app callback so it later receives
 * a GoogleMap.
 */
package maps.wrapper;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import app.connect.Preconditions;
import app.dynamic.LifecycleDelegate;
import app.dynamic.ObjectWrapper;
import app.maps.MapRuntimeException;
import maps.remote.BundleHelper;

final class MapFragmentDelegate implements LifecycleDelegate {
    private View mapView;
    private final maps.remote.MapFragmentDelegate delegate;
    /**
     * Holds the host container that the map view is placed into; the constructor rejects null.
     */
    private final ViewGroup mapReadyCallback;

    public MapFragmentDelegate(ViewGroup container, maps.remote.MapFragmentDelegate fragmentDelegate) {
        delegate = Preconditions.checkNotNullReference(fragmentDelegate);
        mapReadyCallback = Preconditions.checkNotNullReference(container);
    }

    @Override
    public final void onInflate(Bundle bundle) {
        try {
            // The remote side works on a fresh Bundle; copying back afterwards carries any values
            // it wrote into the caller's bundle.
            Bundle bundle2 = new Bundle();
            BundleHelper.copyBundle(bundle, bundle2);
            delegate.onCreate(bundle2);
            BundleHelper.copyBundle(bundle2, bundle);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    public final void getMapAsync(MapReadyCallback callback) {
        try {
            // The adapter turns the remote MapDelegate into a GoogleMap before calling the app
            // callback.
            delegate.getMapAsync(new MapReadyAdapter(this, callback));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onPause() {
        try {
            delegate.onPause();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onCreateView(Bundle bundle) {
        try {
            Bundle bundle2 = new Bundle();
            BundleHelper.copyBundle(bundle, bundle2);
            delegate.onSaveInstanceState(bundle2);
            BundleHelper.copyBundle(bundle2, bundle);
            // Unwraps the remote view, then empties the container before adding it, so repeated
            // calls replace the map view instead of stacking copies.
            mapView = (View) ObjectWrapper.unwrap(delegate.getView());
            mapReadyCallback.removeAllViews();
            mapReadyCallback.addView(mapView);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            delegate.onDestroy();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onResume() {
        try {
            delegate.onResume();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onStart() {
        try {
            delegate.onStart();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    @Override
    public final void onStop() {
        try {
            delegate.onStop();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }
}
