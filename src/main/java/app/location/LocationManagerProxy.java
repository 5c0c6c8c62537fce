/*
 * Client-side proxy that turns each IFusedLocationService call into a binder transaction against
 * the location manager service. Every method starts from createRequestParcel, writes its arguments
 * in a fixed order and sends them under a numeric transaction code. Void calls go through
 * transactVoid. Calls that return data use transactForReply, read the result from the reply and
 * then recycle it.
 */
package app.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;

public final class LocationManagerProxy extends RemoteProxyBase implements IFusedLocationService {
    LocationManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final void requestLocationUpdates(com.google.android.gms.location.ly_2 request, PendingIntent pendingIntent, app.client.RemoteCallback fusedLocationCallback) {
        // The receiving side reads arguments by position, so the order of request, PendingIntent
        // and callback binder must stay as written.
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, request);
        ParcelableReader.writeParcelable(proxyParcel, pendingIntent);
        // The callback is sent as a binder reference rather than as flattened data, so the other
        // side can call back into this process.
        ParcelableReader.writeStrongBinder(proxyParcel, fusedLocationCallback);
        transactVoid(72, proxyParcel);
    }

    @Override
    public final void setMockLocation(Location location) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, location);
        transactVoid(13, proxyParcel);
    }

    @Override
    public final void flushLocations(ILocationCallback fusedLocationCallback) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeStrongBinder(proxyParcel, fusedLocationCallback);
        transactVoid(67, proxyParcel);
    }

    @Override
    public final void removeLocationUpdates(PendingIntent pendingIntent) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, pendingIntent);
        transactVoid(6, proxyParcel);
    }

    @Override
    public final void sendRequestUpdate(LocationRequestUpdate locationRequestUpdate) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, locationRequestUpdate);
        transactVoid(75, proxyParcel);
    }

    @Override
    public final Location getLastLocation(String packageName) {
        Parcel proxyParcel = createRequestParcel();
        proxyParcel.writeString(packageName);
        // The Location is read out before the reply parcel is recycled; reading it after recycle
        // would use a parcel already returned to the pool.
        Parcel reply = transactForReply(80, proxyParcel);
        Location location = ParcelableReader.readParcelable(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }

    @Override
    public final void setMockMode(boolean mockMode) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeBoolean(proxyParcel, mockMode);
        transactVoid(12, proxyParcel);
    }

    @Override
    public final LocationAvailability getLocationAvailability(String packageName) {
        Parcel proxyParcel = createRequestParcel();
        proxyParcel.writeString(packageName);
        // Same reply pattern as getLastLocation, but decoded with LocationAvailability.CREATOR
        // under transaction code 34.
        Parcel reply = transactForReply(34, proxyParcel);
        LocationAvailability availability = ParcelableReader.readParcelable(reply, LocationAvailability.CREATOR);
        reply.recycle();
        return availability;
    }

    @Override
    public final void dispatchRequest(LocationUpdateRequest locationUpdateRequest) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, locationUpdateRequest);
        transactVoid(59, proxyParcel);
    }

    @Override
    public final void requestPendingLocationUpdates(PendingIntent pendingIntent, app.client.RemoteCallback fusedLocationCallback) {
        Parcel proxyParcel = createRequestParcel();
        ParcelableReader.writeParcelable(proxyParcel, pendingIntent);
        ParcelableReader.writeStrongBinder(proxyParcel, fusedLocationCallback);
        transactVoid(73, proxyParcel);
    }

    @Override
    public final void requestLocationUpdatesWithInterval(long interval, boolean flag, PendingIntent pendingIntent) {
        Parcel proxyParcel = createRequestParcel();
        // The interval is written as a raw long straight onto the parcel, followed by the flag and
        // then the PendingIntent, in that fixed order.
        proxyParcel.writeLong(interval);
        ParcelableReader.writeBoolean(proxyParcel, flag);
        ParcelableReader.writeParcelable(proxyParcel, pendingIntent);
        transactVoid(5, proxyParcel);
    }

    @Override
    public final Location getLastKnownLocation() {
        // Only the parcel from createRequestParcel is sent, with no arguments appended; the result
        // comes entirely from the reply.
        Parcel reply = transactForReply(7, createRequestParcel());
        Location location = ParcelableReader.readParcelable(reply, Location.CREATOR);
        reply.recycle();
        return location;
    }
}
