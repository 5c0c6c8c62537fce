package maps.wrapper;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.connect.Preconditions;
import app.dynamic.ObjectWrapper;
import app.maps.MapRuntimeException;
import app.maps.MarkerOptions;
import app.maps.MarkerWrapper;
import app.maps.PolygonOptions;
import app.maps.PolygonWrapper;
import app.maps.PolylineOptions;
import app.maps.PolylineWrapper;
import app.maps.internal.MarkerDelegate;
import maps.remote.MapDelegate;

/**
 * A class that represents a map object.
 */
public class GoogleMap {

    /**
     * Built on the first getUiSettings call and reused afterwards. It stays null if that remote
     * call fails, so the next call retries.
     */
    private UiSettings uiSettings;
    /**
     * Every method wraps one remote call on this delegate and rethrows RemoteException as
     * MapRuntimeException. That exception is unchecked, because no method declares it.
     */
    private final MapDelegate delegate;

    public GoogleMap(MapDelegate mapDelegate) {
        delegate = Preconditions.checkNotNullReference(mapDelegate);
    }

    /**
     * Sets a callback that's invoked when the camera change has finished.
     * <p>
     * To reset the callback, set it to <code>null</code>.
     *
     * @param onCameraIdleListener The callback that is run when the camera change has finished.
     */
    public final void setOnCameraIdleListener(CameraIdleListener onCameraIdleListener) {
        // A null listener is sent as null to clear the remote callback. Otherwise the listener is
        // sent wrapped in a new adapter.
        try {
            if (onCameraIdleListener == null) {
                delegate.setOnActionCallback(null);
            } else {
                delegate.setOnActionCallback(new CameraIdleAdapter(this, onCameraIdleListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Returns the Projection object associated with this map, which allows translation from LatLngs to screen pixel
     * coordinates.
     */
    public final Projection getProjection() {
        try {
            // A new Projection wrapper is created on every call. None is cached here.
            return new Projection(delegate.getProjection());
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets a callback that's invoked when the user makes a long press on the map.
     * <p>
     * To reset the callback, set it to <code>null</code>.
     *
     * @param onMapLongClickListener The listener to set to notify taps.
     */
    public final void setOnMapLongClickListener(MapLongClickListener onMapLongClickListener) {
        try {
            // Follows the same pattern: null clears the callback, and anything else is sent inside
            // a new adapter.
            if (onMapLongClickListener == null) {
                delegate.setOnMapLongClickListener(null);
            } else {
                delegate.setOnMapLongClickListener(new MapLongClickAdapter(this, onMapLongClickListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets a callback that's invoked when the camera move is canceled.
     * <p>
     * To reset the callback, set it to <code>null</code>.
     *
     * @param onCameraCameraMoveCanceledListener The listener to set to notify of any camera move cancellations.
     */
    public void setOnCameraMoveCanceledListener(CameraMoveCanceledListener onCameraCameraMoveCanceledListener) {
        try {
            // Follows the same pattern: null clears the callback, and anything else is sent inside
            // a new adapter.
            if (onCameraCameraMoveCanceledListener == null) {
                delegate.setOnMapLoadedCallback(null);
            } else {
                delegate.setOnMapLoadedCallback(new CameraMoveCanceledAdapter(this, onCameraCameraMoveCanceledListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets a callback that's invoked when the user clicks on the map.
     * <p>
     * To reset the callback, set it to <code>null</code>.
     *
     * @param onMapClickListener The listener to set to notify taps.
     */
    public final void setOnMapClickListener(MapClickListener onMapClickListener) {
        try {
            // Follows the same pattern: null clears the callback, and anything else is sent inside
            // a new adapter.
            if (onMapClickListener == null) {
                delegate.setOnMapClickListener(null);
            } else {
                delegate.setOnMapClickListener(new MapClickAdapter(this, onMapClickListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Adds a marker to the map.
     *
     * @return The added {@link MarkerWrapper}, or <code>null</code> if no marker was created.
     */
    public final MarkerWrapper addMarker(MarkerOptions markerOptions) {
        try {
            // The null check sits inside the try, but its failure is not a RemoteException, so it
            // propagates unchanged.
            Preconditions.checkNotNull(markerOptions, "MarkerOptions must not be null.");
            MarkerDelegate addMarker = delegate.addMarker(markerOptions);
            // The remote side may return null. That comes back as a null result rather than as an
            // empty wrapper.
            if (addMarker != null) {
                return new MarkerWrapper(addMarker);
            }
            return null;
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Returns the {@link UiSettings} object that can be used to change UI controls on the map.
     */
    public final UiSettings getUiSettings() {
        try {
            if (uiSettings == null) {
                // Only the first successful call reaches the remote side. Later calls return this
                // same instance.
                uiSettings = new UiSettings(delegate.getUiSettings());
            }
            return uiSettings;
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets a callback that's invoked when a marker has been clicked.
     *
     * @param onMarkerClickListener the callback that is run when a marker is clicked.
     */
    public final void setOnMarkerClickListener(MarkerClickListener onMarkerClickListener) {
        try {
            // A null listener clears the callback. A non-null listener's boolean result is what
            // MarkerClickAdapter hands back for each click.
            if (onMarkerClickListener == null) {
                delegate.setOnMarkerClickListener(null);
            } else {
                delegate.setOnMarkerClickListener(new MarkerClickAdapter(this, onMarkerClickListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Adds a polyline to the map.
     *
     * @param polyLineOptions the options for the polyline to add.
     * @return The added polyline.
     */
    public final PolylineWrapper addPolyline(PolylineOptions polyLineOptions) {
        try {
            // Checked before the remote call, so nothing is sent for null options.
            Preconditions.checkNotNull(polyLineOptions, "PolylineOptions must not be null");
            return new PolylineWrapper(delegate.addPolyline(polyLineOptions));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Sets the type of map tiles that should be displayed.
     *
     * @param mapType The type of map.
     */
    public final void setMapType(int mapType) {
        try {
            // The map type is passed through with no validation here.
            delegate.setMapType(mapType);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Adds a polygon to the map.
     *
     * @return The added polygon.
     */
    public final PolygonWrapper addPolygon(PolygonOptions polygonOptions) {
        try {
            // Checked before the remote call, so nothing is sent for null options.
            Preconditions.checkNotNull(polygonOptions, "PolygonOptions must not be null");
            return new PolygonWrapper(delegate.addPolygon(polygonOptions));
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Repositions the camera according to the instructions defined in the update. See {@link CameraUpdateFactory} for a
     * set of updates.
     *
     * @param cameraUpdate the change that should be applied to the camera.
     */
    public final void moveCamera(CameraUpdate cameraUpdate) {
        try {
            // Checked inside the try. A null update fails here and propagates unchanged, before
            // getUpdate is reached.
            Preconditions.checkNotNull(cameraUpdate, "CameraUpdate must not be null.");
            delegate.moveCamera(cameraUpdate.getUpdate());
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Uses the same null-clears pattern as the other listener setters.
     */
    @Deprecated
    public final void setOnMyLocationChangeListener(MyLocationChangeListener myLocationChangeListener) {
        try {
            if (myLocationChangeListener == null) {
                delegate.setOnMyLocationChangeListener(null);
            } else {
                delegate.setOnMyLocationChangeListener(new MyLocationChangeAdapter(this, myLocationChangeListener));
            }
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Turns on or off building enablement.
     *
     * @param buildingsEnabled if true, building layer is enabled. If false, building layer is disabled.
     */
    public final void setBuildingsEnabled(boolean buildingsEnabled) {
        try {
            delegate.setBuildingsEnabled(buildingsEnabled);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Gets a snapshot of the current visible map.
     *
     * @param snapshotReadyListener the listener to be invoked.
     */
    public final void snapshot(SnapshotReadyListener snapshotReadyListener) {
        Preconditions.checkNotNull(snapshotReadyListener, "Callback must not be null.");
        // Hands the work to the two-argument overload with no bitmap.
        snapshot(snapshotReadyListener, null);
    }

    public final CameraPosition getCameraPosition() {
        try {
            // Returned as received from the remote side and not cached.
            return delegate.getCameraPosition();
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * Gets a snapshot of the current visible map.
     *
     * @param snapshotReadyListener the listener to be invoked.
     * @param bitmap an optional bitmap passed along for the snapshot; may be <code>null</code>.
     */
    public final void snapshot(SnapshotReadyListener snapshotReadyListener, Bitmap bitmap) {
        Preconditions.checkNotNull(snapshotReadyListener, "Callback must not be null.");
        // A null bitmap is sent as a null wrapper rather than being wrapped.
        ObjectWrapper wrap = null;
        if (bitmap != null) {
            wrap = (ObjectWrapper) ObjectWrapper.wrap(bitmap);
        }
        try {
            // Each snapshot call gets its own adapter, so overlapping requests keep their own
            // listeners.
            delegate.snapshot(new SnapshotAdapter(this, snapshotReadyListener), wrap);
        } catch (RemoteException e) {
            throw new MapRuntimeException(e);
        }
    }

    /**
     * A listener that is called when a marker is clicked.
     */
    public interface MarkerClickListener {
        /**
         * Called when a marker is clicked.
         *
         * @param marker that has been clicked.
         */
        boolean onMarkerClick(MarkerWrapper marker);
    }

    /**
     * A listener that is called when the map is tapped.
     */
    public interface MapClickListener {
        /**
         * Called when the map is tapped.
         *
         * @param latlng the position tapped at which a tap gesture occurred.
         */
        void onMapClick(LatLng latlng);
    }

    /**
     * A listener that is called when the map is long-pressed.
     */
    public interface MapLongClickListener {
        /**
         * Called when the map is long pressed.
         *
         * @param latlng the position on the map at which the long press occurred.
         */
        void onMapLongClick(LatLng latlng);
    }

    /**
     * A listener that is called when the user's current location changes.
     */
    @Deprecated
    public interface MyLocationChangeListener {
        /**
         * Called when the location of the My Location Layer changes.
         *
         * @param location the current user location.
         */
        void onMyLocationChanged(Location location);
    }

    /**
     * A listener that is called when the cancellation of a camera movement occurs.
     */
    public interface CameraMoveCanceledListener {
        /**
         * Called when the camera movement has been canceled.
         */
        void onCameraMoveCanceled();
    }

    /**
     * A listener that is called when the camera change has finished.
     */
    public interface CameraIdleListener {
        /**
         * Called when the camera change has finished.
         */
        void onCameraIdle();
    }

    /**
     * A callback interface for reporting when a snapshot of the current visible map area is ready.
     */
    public interface SnapshotReadyListener {
        /**
         * Invoked when the snapshot is ready.
         *
         * @param bitmap is the snapshot of the current visible map area.
         */
        void onSnapshotReady(Bitmap bitmap);

    }
}
