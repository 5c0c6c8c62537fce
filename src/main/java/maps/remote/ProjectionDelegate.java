/*
 * Binder interface converting a LatLng into a screen location, returned as an opaque
 * ObjectWrapper.
 */
package maps.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import maps.wrapper.ObjectWrapper;

public interface ProjectionDelegate extends IInterface {
    ObjectWrapper toScreenLocation(LatLng location) throws RemoteException;
}
