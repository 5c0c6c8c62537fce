/*
 * Marshals callback calls into synchronous Binder transactions on a remote object. Each call
 * builds a parcel headed by the interface token and sends it with code 1 or 2, the same codes
 * FusedLocationCallbackStub dispatches on.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;

public final class CallbackProxy extends RemoteProxyBase implements ILocationCallback {

    CallbackProxy(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final void onLocationResultReceived(StatusResult statusResult) {
        Parcel data = createRequestParcel();
        // A leading 0 marks a null value, 1 a present one.
        if (statusResult == null) {
            data.writeInt(0);
        } else {
            data.writeInt(1);
            statusResult.writeToParcel(data, 0);
        }
        // Code 1 carries the flagged status result. The reply is checked for a remote exception
        // before returning.
        transactVoid(1, data);
    }

    @Override
    public final void onFlushComplete() {
        transactVoid(2, createRequestParcel());
    }

}
