/*
 * Base for Binder proxies: it keeps the remote object and its descriptor. It builds request
 * parcels headed by the descriptor's interface token and sends them synchronously with flags 0.
 * Both transact helpers recycle the request, so callers must not touch it afterwards. transactVoid
 * also recycles the reply, while transactForReply returns it and the caller must recycle it.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The stub's enforceInterface rejects the call unless this token matches its descriptor.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final void transactVoid(int transactionCode, Parcel request) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(transactionCode, request, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } catch (RemoteException e) {
            // The checked RemoteException propagates unwrapped, though the method does not declare
            // it.
            throw sneakyThrow(e);
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    protected final Parcel transactForReply(int transactionCode, Parcel request) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(transactionCode, request, reply, 0);
            reply.readException();
            // On success only the request is recycled; the reply stays open for the caller to
            // read.
            return reply;
        } catch (RuntimeException e) {
            // Runtime failures, including those rethrown by readException, recycle the reply
            // before propagating.
            reply.recycle();
            throw e;
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            request.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
