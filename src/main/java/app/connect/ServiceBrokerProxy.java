/*
 * Sends getService requests over a raw binder for brokers that live behind one. The request is
 * written as interface token, callbacks binder, a presence flag and the request body, then sent as
 * transaction 46, and the call waits for the reply.
 */
package app.connect;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ServiceBrokerProxy implements ServiceBroker {
    private final IBinder remote;

    ServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final void getService(ServiceCallbacks callbacks, ServiceRequest request) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
            data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
            // 1 marks that a request body follows and 0 that none does, so the receiver knows
            // whether to read one.
            if (request != null) {
                data.writeInt(1);
                GetServiceRequestCreator.writeEntries(request, data, 0);
            } else {
                data.writeInt(0);
            }

            this.remote.transact(46, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } catch (RemoteException e) {
            // the method declares no checked exception, so the remote failure is rethrown unchecked
            throw sneakyThrow(e);
        } finally {
            // Both parcels go back to the pool even when the call throws.
            reply.recycle();
            data.recycle();

        }

    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
