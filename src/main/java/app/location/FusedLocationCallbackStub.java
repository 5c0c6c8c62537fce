/*
 * Receives callback transactions and routes them by code to the subclass's callback methods. The
 * base class has already checked the interface token before this dispatch runs.
 */
package app.location;

import android.os.Parcel;

public abstract class FusedLocationCallbackStub extends RemoteBinderStub implements ILocationCallback {

    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                // The body is decoded with the same creator the proxy's writeToParcel pairs with.
                onLocationResultReceived(ParcelableReader.read(data, StatusResult.CREATOR));
                return true;
            case 2:
                onFlushComplete();
                return true;
            default:
                // Returning false tells Binder the code was not handled here.
                return false;
        }
    }
}
