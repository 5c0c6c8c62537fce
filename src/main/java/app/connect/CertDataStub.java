/*
 * Unmarshals incoming binder transactions under the ICertData descriptor and routes codes 1 and 2
 * to getServiceState and getVersion. Subclasses supply both methods through ApiService.
 */
package app.connect;

import android.os.Parcel;

import app.binder.InterfaceStub;
import app.binder.ParcelHelper;
import app.remote.ServiceState;

public abstract class CertDataStub extends InterfaceStub implements ApiService {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch(code) {
            case 1:
                ServiceState serviceState = this.getServiceState();
                // writeNoException comes before the payload so that the caller reading the reply
                // sees success first.
                reply.writeNoException();
                ParcelHelper.writeInterface(reply, serviceState);
                break;
            case 2:
                int version = this.getVersion();
                reply.writeNoException();
                reply.writeInt(version);
                break;
            // Any other code returns false, which reports the transaction as not handled here.
            default:
                return false;
        }

        return true;
    }
}
