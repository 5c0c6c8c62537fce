/*
 * Receiving side of the location-change callback: code 1 wraps the incoming binder as an
 * ObjectWrapper, passes it to onMyLocationChange and writes a success reply, and other codes
 * return false.
 */
package maps.remote;

import android.os.Parcel;

import maps.ipc.BaseStub;
import maps.wrapper.ObjectWrapper;

public abstract class MyLocationChangeListenerStub extends BaseStub implements MyLocationChangeListener {
    public MyLocationChangeListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code != 1) {
            return false;
        }
        onMyLocationChange(ObjectWrapper.Stub.asInterface(in.readStrongBinder()));
        out.writeNoException();
        return true;
    }
}
