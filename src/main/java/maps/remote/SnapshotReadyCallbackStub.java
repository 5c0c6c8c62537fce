/*
 * Receiving side of the snapshot callback. It dispatches on the code: 1 unparcels a Bitmap for
 * onSnapshotReady, 2 wraps a binder for onSnapshotReadyObject, and any other code returns false
 * before a reply is written.
 */
package maps.remote;

import android.graphics.Bitmap;
import android.os.Parcel;

import maps.ipc.BaseStub;
import maps.ipc.ParcelHelper;
import maps.wrapper.ObjectWrapper;

public abstract class SnapshotReadyCallbackStub extends BaseStub implements SnapshotReadyCallback {
    public SnapshotReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        if (code == 1) {
            onSnapshotReady(ParcelHelper.readParcelable(in, Bitmap.CREATOR));
        } else if (code != 2) {
            return false;
        } else {
            onSnapshotReadyObject(ObjectWrapper.Stub.asInterface(in.readStrongBinder()));
        }
        // One success reply serves both handled codes.
        out.writeNoException();
        return true;
    }
}
