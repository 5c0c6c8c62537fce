/*
 * Receiving side of the marker-click callback: code 1 converts the incoming binder to a
 * MarkerDelegate, calls onMarkerClick and returns its boolean in the reply.
 */
package maps.remote;

import android.os.Parcel;

import maps.ipc.BaseStub;
import maps.ipc.MarkerDelegateStub;
import maps.ipc.ParcelHelper;

public abstract class MarkerClickListenerStub extends BaseStub implements MarkerClickListener {
    public MarkerClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code != 1) {
            return false;
        }
        boolean onMarkerClick = onMarkerClick(MarkerDelegateStub.asInterface(in.readStrongBinder()));
        out.writeNoException();
        // The boolean follows writeNoException, matching the order in which the caller reads the
        // exception header and then the result.
        ParcelHelper.writeBoolean(out, onMarkerClick);
        return true;
    }
}
