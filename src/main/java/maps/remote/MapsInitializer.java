/*
 * Binder entry point for the maps service. It initializes with a wrapped context plus an int
 * version or renderer type, reports the renderer type, and hands out the camera-update factory,
 * the map-view delegate and new map-fragment delegates.
 */
package maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import javax.annotation.Nullable;

import maps.ipc.MapViewDelegate;
import maps.wrapper.ObjectWrapper;

public interface MapsInitializer extends IInterface {

    void initialize(ObjectWrapper context, int version) throws RemoteException;

    CameraUpdateFactoryDelegate getCameraUpdateFactoryDelegate() throws RemoteException;

    MapViewDelegate getMapViewDelegate() throws RemoteException;

    MapFragmentDelegate newMapFragmentDelegate(
            ObjectWrapper context,
            @Nullable GoogleMapOptions options
    ) throws RemoteException;

    int getRendererType() throws RemoteException;

    void initializeWithRendererType(ObjectWrapper context, int type) throws RemoteException;
}
