/*
 * Parcelable request that adds or removes a location registration. It carries an op code, an
 * optional request and two optional binders, one for a location listener and one for a status
 * callback. The constructor turns raw binders into interfaces, and writeToParcel turns them back
 * into binders. Fields are written under ids 1 to 4 in the layout LocationRequestUpdateCreator
 * reads.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.a0_2;
import com.google.android.gms.location.b0_2;

import app.parcel.ParcelWriter;
import app.parcel.ParcelableBase;

public final class LocationRequestUpdate extends ParcelableBase {

    public static final Parcelable.Creator<LocationRequestUpdate> CREATOR =
            new LocationRequestUpdateCreator();

    /**
     * The creator uses 1 when the field is absent; removeAllListeners sends 2.
     */
    final int opCode;
    final DeviceOrientationRequestInternal request;
    final b0_2 locationListener;
    final ILocationCallback callback;

    LocationRequestUpdate(int opCode, DeviceOrientationRequestInternal request,
                                 IBinder locationListenerBinder, IBinder callbackBinder) {
        this.opCode = opCode;
        this.request = request;
        // A null listener binder stays null and is written back as a null binder.
        this.locationListener = locationListenerBinder == null
                ? null
                : a0_2.while_(locationListenerBinder);

        ILocationCallback callbackProxy = null;
        if (callbackBinder != null) {
            // For a binder living in this process, queryLocalInterface returns the stub itself, so
            // calls stay local. For a remote binder, or a local one of another type, a
            // CallbackProxy marshals calls across processes instead.
            IInterface candidate =
                    callbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            callbackProxy = candidate instanceof ILocationCallback ? (ILocationCallback) candidate : new CallbackProxy(callbackBinder);
        }
        this.callback = callbackProxy;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.writeHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, opCode);
        ParcelWriter.writeParcelable(parcel, 2, request, flags, false);
        b0_2 listener = locationListener;
        // asBinder is called only on non-null members, so absent binders are written as null.
        ParcelWriter.writeStrongBinder(parcel, 3, listener == null ? null : listener.asBinder(), false);
        ILocationCallback locationCallback = callback;
        ParcelWriter.writeStrongBinder(parcel, 4, locationCallback == null ? null : locationCallback.asBinder(), false);
        // Closes the object so the reader's end offset covers exactly these four fields.
        ParcelWriter.endObject(parcel, header);
    }

}
