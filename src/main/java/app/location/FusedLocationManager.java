/*
 * Gives the app a front end to a fused location service reached through a holder. Most calls first
 * run the connection check on the holder's client and then forward to the service interface. Every
 * call casts the holder to ServiceInterfaceHolder, so another holder type fails with
 * ClassCastException. Callback wrappers are kept in maps keyed by listener key, so removal can
 * send the same wrapper the service was given. Each map is locked on itself while it is read or
 * changed. Mock mode is tracked locally so that resetMockMode can skip the remote call.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;

import app.connect.Preconditions;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationManager {
    private final Context context;
    private final InterfaceHolder<IFusedLocationService> service;
    /**
     * Becomes true only after setMockMode(true) returns. It is set after the service call, so a
     * call that throws leaves it unchanged.
     */
    private boolean mockMode = false;
    /**
     * removeAllListeners sends a removal for each entry here and then empties the map.
     */
    private final Map<ListenerHolder.ListenerKey<LocationListener>, LocationListenerWrapper> locationListenerWrappers = new HashMap<>();
    /**
     * In removeAllListeners, each entry is removed from the service with an op code 2 update and
     * then dropped.
     */
    private final Map<ListenerHolder.ListenerKey, LocationListenerHolder> intentCallbacks = new HashMap<>();
    /**
     * Lets repeated requestLocationUpdates calls with the same key reuse one wrapper, so the
     * service sees one binder per listener.
     */
    private final Map<ListenerHolder.ListenerKey<LocationCallback>, LocationCallbackWrapper> locationCallbackWrappers = new HashMap<>();

    public FusedLocationManager(Context context, InterfaceHolder<IFusedLocationService> locationService) {
        this.context = context;
        this.service = locationService;
    }

    /**
     * The callback is passed to the service unchanged.
     */
    public final void flushLocations(ILocationCallback iLocationCallback) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ((ServiceInterfaceHolder) this.service).getService().flushLocations(iLocationCallback);
    }

    /**
     * An unknown key does nothing. Otherwise the wrapper is dropped from the map, its holder is
     * cleared, and a removal request carrying that same wrapper is sent.
     */
    public final void removeLocationCallback(ListenerHolder.ListenerKey<LocationCallback> listenerKey, ILocationCallback iLocationCallback) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        // A null key fails here, after the connection check but before the map is locked.
        Preconditions.checkNotNull(listenerKey, "Invalid null listener key");
        synchronized (this.locationCallbackWrappers) {
            LocationCallbackWrapper locationListenerWrapper = this.locationCallbackWrappers.remove(listenerKey);
            if (locationListenerWrapper != null) {
                // Clearing the holder detaches the app callback before the service is told to
                // stop.
                locationListenerWrapper.unregister();
                ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(LocationUpdateRequest.newListenerRequest(locationListenerWrapper, iLocationCallback));
            }
        }
    }

    /**
     * Removes every entry of the three maps in turn, each under its own lock, so no two maps are
     * locked at once. Null values are skipped. Unlike the other calls, no connection check is made
     * first.
     */
    public final void removeAllListeners() {
        synchronized (this.locationListenerWrappers) {
            for (LocationListenerWrapper locationListenerWrapper : this.locationListenerWrappers.values()) {
                if (locationListenerWrapper != null) {
                    ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(LocationUpdateRequest.newCallbackRequest(locationListenerWrapper, null));
                }
            }
            this.locationListenerWrappers.clear();
        }
        synchronized (this.locationCallbackWrappers) {
            for (LocationCallbackWrapper callbackWrapper : this.locationCallbackWrappers.values()) {
                if (callbackWrapper != null) {
                    ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(LocationUpdateRequest.newListenerRequest(callbackWrapper, null));
                }
            }
            this.locationCallbackWrappers.clear();
        }
        synchronized (this.intentCallbacks) {
            for (LocationListenerHolder locationListenerTransport : this.intentCallbacks.values()) {
                if (locationListenerTransport != null) {
                    ((ServiceInterfaceHolder) this.service).getService().sendRequestUpdate(new LocationRequestUpdate(2, null, locationListenerTransport, null));
                }
            }
            this.intentCallbacks.clear();
        }
    }

    /**
     * If mock mode was never turned on here, this makes no remote call and no connection check.
     */
    public final void resetMockMode() {
        if (this.mockMode) {
            setMockMode(false);
        }
    }

    /**
     * Returns whatever the service reports for the given package, with nothing cached locally.
     */
    public final Location getLastLocation(String packageName) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        return ((ServiceInterfaceHolder) this.service).getService().getLastLocation(packageName);
    }

    /**
     * The callback is cast to IBinder, so it must be a Binder, such as a FusedLocationCallbackStub
     * subclass, or null. Otherwise the cast throws.
     */
    public final void removeLocationUpdates(PendingIntent pendingIntent, ILocationCallback iLocationCallback) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(new LocationUpdateRequest(2, null, null, pendingIntent, null, (IBinder) iLocationCallback));
    }

    public final LocationAvailability getLastLocationAvailability() {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        // Always asks about this manager's own package.
        return ((ServiceInterfaceHolder) this.service).getService().getLastLocationAvailability(this.context.getPackageName());
    }

    public final void setMockMode(boolean mockMode) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ((ServiceInterfaceHolder) this.service).getService().setMockMode(mockMode);
        this.mockMode = mockMode;
    }

    @Deprecated
    public final Location getLastLocationDeprecated() {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        return ((ServiceInterfaceHolder) this.service).getService().getLastLocationDeprecated();
    }

    /**
     * Registers with op code 1. An existing wrapper for the key is reused; otherwise a new one is
     * made and stored. The callback has the same IBinder cast requirement as
     * removeLocationUpdates.
     */
    public final void requestLocationUpdates(LocationRequestHolder locationRequestInternal, ListenerHolder<LocationCallback> locationListenerHolder, ILocationCallback iLocationCallback) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ListenerHolder.ListenerKey<LocationCallback> listenerKey = locationListenerHolder.getListenerKey();
        LocationCallbackWrapper locationListenerWrapper = null;
        if (listenerKey != null) {
            synchronized (this.locationCallbackWrappers) {
                locationListenerWrapper = this.locationCallbackWrappers.get(listenerKey);
                if (locationListenerWrapper == null) {
                    locationListenerWrapper = new LocationCallbackWrapper(locationListenerHolder);
                }
                this.locationCallbackWrappers.put(listenerKey, locationListenerWrapper);
            }
        }
        // Null only when the holder had no listener key, in which case nothing is sent.
        if (locationListenerWrapper != null) {
            ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(new LocationUpdateRequest(1, locationRequestInternal, null, null, locationListenerWrapper, (IBinder) iLocationCallback));
        }
    }

    public final void setMockLocationFromClient(Location location) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ((ServiceInterfaceHolder) this.service).getService().setMockLocation(location);
    }

    /**
     * Stores nothing locally, so removeAllListeners does not cover these registrations. They are
     * removed through removeLocationUpdates with the same PendingIntent.
     */
    public final void requestLocationUpdatesWithIntent(LocationRequestHolder locationRequestInternal, PendingIntent pendingIntent, ILocationCallback iLocationCallback) {
        ((ServiceInterfaceHolder) this.service).client.hasConnected();
        ((ServiceInterfaceHolder) this.service).getService().dispatchRequest(LocationUpdateRequest.newPendingIntentRequest(locationRequestInternal, pendingIntent, iLocationCallback));
    }
}
