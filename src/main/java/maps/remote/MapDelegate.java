/*
 * Binder interface for one map instance. The shape methods send options and return a delegate for
 * the created object, getUiSettings and getProjection return sub-delegates, and the setters change
 * the map type, location and buildings layers. Listener and callback setters take interfaces whose
 * stubs in this package receive the later remote calls, and a snapshot arrives through
 * SnapshotReadyCallback rather than as a return value.
 */
package maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

import app.delegate.IPolygonDelegate;
import app.delegate.IPolylineDelegate;
import app.maps.MarkerOptions;
import app.maps.PolygonOptions;
import app.maps.PolylineOptions;

import com.google.android.gms.maps.model.CameraPosition;

import javax.annotation.Nullable;

import maps.ipc.CircleDelegate;
import maps.ipc.MarkerDelegate;
import maps.wrapper.ObjectWrapper;

public interface MapDelegate extends IInterface {

    void snapshot(SnapshotReadyCallback callback, @Nullable ObjectWrapper wrapper) throws RemoteException;

    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

    IPolylineDelegate addPolyline(PolylineOptions options) throws RemoteException;

    IPolygonDelegate addPolygon(PolygonOptions options) throws RemoteException;

    CircleDelegate addCircle(PolylineOptions options) throws RemoteException;

    UiSettingsDelegate getUiSettings() throws RemoteException;

    ProjectionDelegate getProjection() throws RemoteException;

    void setMapType(int type) throws RemoteException;

    void setMyLocationEnabled(boolean enabled) throws RemoteException;

    void setBuildingsEnabled(boolean enabled) throws RemoteException;

    /**
     * Listener and callback setters accept null, as their annotations allow.
     */
    void setOnMyLocationChangeListener(@Nullable MyLocationChangeListener listener) throws RemoteException;

    void setOnMapClickListener(@Nullable MapClickListener listener) throws RemoteException;

    void setOnMarkerClickListener(@Nullable MarkerClickListener listener) throws RemoteException;

    void setOnMapLongClickListener(@Nullable LongClickListener listener) throws RemoteException;

    CameraPosition getCameraPosition() throws RemoteException;

    /**
     * Takes the camera update as an opaque ObjectWrapper, the type that
     * CameraUpdateFactoryDelegate returns.
     */
    void moveCamera(ObjectWrapper cameraUpdate) throws RemoteException;

    void setOnMapLoadedCallback(@Nullable MapLoadedCallback callback) throws RemoteException;

    void setOnActionCallback(@Nullable ActionCallback callback) throws RemoteException;
}
