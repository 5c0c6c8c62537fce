/*
 * Client-side proxy that turns each camera-update request into a binder transaction. Arguments are
 * written to a parcel in a fixed order and sent with a per-method transaction code, and the strong
 * binder in the reply is wrapped as an ObjectWrapper. Codes 8, 9 and 10 and the write order must
 * match what the remote implementation reads.
 */
package maps.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import maps.ipc.BaseProxy;
import maps.ipc.ParcelHelper;
import maps.wrapper.ObjectWrapper;

public final class CameraUpdateFactoryDelegateProxy extends BaseProxy implements CameraUpdateFactoryDelegate {
    /**
     * Package-private, so instances are created only from within maps.remote; the descriptor
     * string names the remote interface.
     */
    CameraUpdateFactoryDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final ObjectWrapper newLatLng(LatLng latLng) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(8, data);
        // The binder is read before the reply is recycled, because a recycled parcel must not be
        // read.
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLngZoom(LatLng latLng, float f) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, latLng);
        // The zoom float follows the LatLng; swapping these writes would misalign what the remote
        // side reads.
        data.writeFloat(f);
        Parcel reply = transactWithReply(9, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int i) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, latLngBounds);
        data.writeInt(i);
        Parcel reply = transactWithReply(10, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
