/*
 * Receiving side of the map-click callback: transaction code 1 unparcels a LatLng, forwards it to
 * onMapClick and writes an empty success reply.
 */
package maps.remote;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import maps.ipc.BaseStub;
import maps.ipc.ParcelHelper;

public abstract class MapClickListenerStub extends BaseStub implements MapClickListener {
    public MapClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        // Any other code is reported as not handled.
        if (code != 1) {
            return false;
        }
        onMapClick(ParcelHelper.readParcelable(in, LatLng.CREATOR));
        out.writeNoException();
        return true;
    }
}
