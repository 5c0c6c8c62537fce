/*
 * Parcelable request that carries one location-update registration: a type code, an optional
 * LocationRequestHolder and PendingIntent, and up to three callback binders. The static factories
 * fill only the fields their case needs. The constructor turns raw IBinders into typed interfaces,
 * and writeToParcel turns them back into binders with asBinder. The same constructor therefore
 * serves both these factories and LocationUpdateRequestCreator.
 */
package app.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.e0_2;
import com.google.android.gms.location.g0_2;
import com.google.android.gms.location.h0_2;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;

public final class LocationUpdateRequest extends ParcelableBase {
    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR = new LocationUpdateRequestCreator();
    final LocationRequestHolder request;
    final PendingIntent pendingIntent;
    final h0_2 callback;
    final e0_2 listener;
    final ILocationCallback fusedCallback;
    /**
     * Set to 1 by newPendingIntentRequest and to 2 by the callback and listener factories.
     */
    final int type;

    LocationUpdateRequest(int type, LocationRequestHolder request, IBinder callback, PendingIntent pendingIntent, IBinder listener, IBinder fusedCallback) {
        this.type = type;
        this.request = request;
        // A null binder stays null here and is later written as null by writeToParcel, so any of
        // the three callbacks may be absent.
        this.callback = callback == null ? null : g0_2.while_(callback);
        this.pendingIntent = pendingIntent;
        this.listener = listener == null ? null : com.google.android.gms.location.d0_2.while_(listener);
        ILocationCallback callbackInterface;
        if (fusedCallback == null) {
            callbackInterface = null;
        } else {
            // A binder from this process yields its own ILocationCallback; a remote binder is
            // wrapped in a CallbackProxy.
            IInterface localInterface = fusedCallback.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (localInterface instanceof ILocationCallback) {
                callbackInterface = (ILocationCallback) localInterface;
            } else {
                callbackInterface = new CallbackProxy(fusedCallback);
            }
        }
        this.fusedCallback = callbackInterface;
    }

    public static LocationUpdateRequest newCallbackRequest(h0_2 iLocationCallback, ILocationCallback fusedLocationCallback) {
        // The interface arguments are cast to IBinder, so the objects passed in must also
        // implement IBinder, or the cast throws ClassCastException.
        return new LocationUpdateRequest(2, null, (IBinder) iLocationCallback, null, null, fusedLocationCallback == null ? null : (IBinder) fusedLocationCallback);
    }

    public static LocationUpdateRequest newPendingIntentRequest(LocationRequestHolder locationRequest, PendingIntent pendingIntent, ILocationCallback fusedLocationCallback) {
        return new LocationUpdateRequest(1, locationRequest, null, pendingIntent, null, (IBinder) fusedLocationCallback);
    }

    public static LocationUpdateRequest newListenerRequest(e0_2 locationListener, ILocationCallback fusedLocationCallback) {
        return new LocationUpdateRequest(2, null, null, null, (IBinder) locationListener, fusedLocationCallback == null ? null : (IBinder) fusedLocationCallback);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.writeHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.type);
        ParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        // Field ids 1 to 6 here match the cases in LocationUpdateRequestCreator, so changing one
        // side alone breaks the round trip.
        ParcelWriter.writeStrongBinder(dest, 3, this.callback == null ? null : this.callback.asBinder(), false);
        ParcelWriter.writeParcelable(dest, 4, this.pendingIntent, flags, false);
        ParcelWriter.writeStrongBinder(dest, 5, this.listener == null ? null : this.listener.asBinder(), false);
        ParcelWriter.writeStrongBinder(dest, 6, this.fusedCallback == null ? null : this.fusedCallback.asBinder(), false);
        ParcelWriter.endObject(dest, start);
    }
}
