/*
 * Base for local Binder objects. The constructor registers the object under a descriptor so that
 * queryLocalInterface can find it. onTransact checks the caller's interface token before passing
 * user-range codes to dispatchTransaction, which subclasses override.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteBinderStub extends Binder implements IInterface {

    protected RemoteBinderStub(String interfaceDescriptor) {
        super();
        // Registering here makes queryLocalInterface with this descriptor return this object.
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions handled by Binder itself.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException if the token written by the proxy differs
            // from this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder itself did not handle also fall through to dispatchTransaction.
        return dispatchTransaction(code, data, reply, flags);
    }

}
