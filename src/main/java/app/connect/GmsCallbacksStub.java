/*
 * Unmarshals incoming binder transactions for the IGmsCallbacks interface and dispatches each to
 * the matching abstract callback method.
 */
package app.connect;

import android.os.Bundle;
import android.os.Parcel;

import app.common.BinderStub;
import app.common.ParcelHelper;

public abstract class GmsCallbacksStub extends BinderStub implements ServiceCallbacks {
    public GmsCallbacksStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Codes 1 and 3 read a status int, a binder, and then a typed Bundle or ConnectionInfo;
        // code 2 reads an int and a Bundle. The reads must follow the sender's write order.
        switch (code) {
            case 1:
                onServiceReady(data.readInt(), data.readStrongBinder(), ParcelHelper.readTypedObject(data, Bundle.CREATOR));
                break;
            case 2:
                onStatus(data.readInt(), ParcelHelper.readTypedObject(data, Bundle.CREATOR));
                break;
            case 3:
                onServiceReadyWithInfo(data.readInt(), data.readStrongBinder(), ParcelHelper.readTypedObject(data, ConnectionInfo.CREATOR));
                break;
            default:
                // Any other code returns false, which reports the transaction as unhandled.
                return false;
        }
        // Each handled call writes an empty exception header, which the caller's readException
        // consumes.
        reply.writeNoException();
        return true;
    }
}
