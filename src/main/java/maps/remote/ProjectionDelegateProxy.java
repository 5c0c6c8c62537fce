/*
 * Client proxy for the projection interface: toScreenLocation parcels the LatLng, sends
 * transaction code 2 and wraps the binder in the reply as an ObjectWrapper.
 */
package maps.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import maps.ipc.BaseProxy;
import maps.ipc.ParcelHelper;
import maps.wrapper.ObjectWrapper;

public final class ProjectionDelegateProxy extends BaseProxy implements ProjectionDelegate {
    ProjectionDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }

    @Override
    public final ObjectWrapper toScreenLocation(LatLng latLng) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(2, data);
        // The binder must be read before reply.recycle releases the parcel.
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
