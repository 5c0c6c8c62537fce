/*
 * Receiving side of the map-ready callback: transaction code 1 reads a strong binder, turns it
 * into a MapDelegate, passes it to onMapReady and then writes a success reply; other codes return
 * false.
 */
package maps.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import maps.ipc.BaseStub;

public abstract class MapReadyCallbackStub extends BaseStub implements MapReadyCallback {
    public MapReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code != 1) {
            return false;
        }
        IBinder binder = in.readStrongBinder();
        MapDelegate map;
        // A null binder is passed through as a null map, so onMapReady can receive null.
        if (binder == null) {
            map = null;
        } else {
            // use the local object when in-process, otherwise wrap the binder in a proxy
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            map = localInterface instanceof MapDelegate ? (MapDelegate) localInterface : new MapDelegateProxy(binder);
        }
        onMapReady(map);
        out.writeNoException();
        return true;
    }
}
