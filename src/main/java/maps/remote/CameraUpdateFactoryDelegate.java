/*
 * Binder interface that builds camera updates from a position, a position with zoom, or bounds
 * with an int argument, each returned as an opaque ObjectWrapper.
 */
package maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.wrapper.ObjectWrapper;

public interface CameraUpdateFactoryDelegate extends IInterface {
    ObjectWrapper newLatLng(LatLng latLng) throws RemoteException;

    ObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int i) throws RemoteException;

    ObjectWrapper newLatLngZoom(LatLng latLng, float f) throws RemoteException;
}
