/*
 * Receiving side of the map-loaded callback: code 1 calls onMapLoaded and writes a success reply,
 * and any other code returns false as not handled.
 */
package maps.remote;

import android.os.Parcel;

import maps.ipc.BaseStub;

public abstract class MapLoadedCallbackStub extends BaseStub implements MapLoadedCallback {
    public MapLoadedCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapLoadedCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code != 1) {
            return false;
        }
        onMapLoaded();
        out.writeNoException();
        return true;
    }
}
