/*
 * Client-side proxy for the sign-in service binder. Each public method fills a parcel from
 * obtainData with its arguments and sends it through BaseProxy with a fixed transaction code: 9,
 * 12 or 7. The order of writes in each method is the layout the service reads, so arguments must
 * not be reordered or codes changed.
 */
package app.signin;

import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseProxy;
import app.binder.ParcelHelper;
import app.connect.AccountAccessor;

public final class SignInServiceProxy extends BaseProxy {
    SignInServiceProxy(android.os.IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestAccountAccess(AccountAccessor accessor, int sessionId, boolean obtainAccessToken) throws RemoteException {
        Parcel parcel = obtainData();
        // The accessor is written as a binder reference, followed by the int session id and the
        // boolean flag.
        ParcelHelper.writeStrongInterface(parcel, accessor);
        parcel.writeInt(sessionId);
        ParcelHelper.writeBoolean(parcel, obtainAccessToken);
        sendTransaction(9, parcel);
    }

    public final void startSignInFlow(IntParcelWrapper intParcelWrapper, SignInCallbacks callbackWrapper) throws RemoteException {
        Parcel parcel = obtainData();
        // The wrapper goes as a typed object that IntParcelWrapperCreator rebuilds; the callbacks
        // go as a binder, so results can come back through a SignInCallbacksStub.
        ParcelHelper.writeTypedObject(parcel, intParcelWrapper);
        ParcelHelper.writeStrongInterface(parcel, callbackWrapper);
        sendTransaction(12, parcel);
    }

    public final void requestSignOut(int sessionId) throws RemoteException {
        Parcel parcel = obtainData();
        // Code 7 carries nothing but the session id.
        parcel.writeInt(sessionId);
        sendTransaction(7, parcel);
    }
}
