/*
 * Binder-service client for the location manager service. It gives the base ServiceClient the
 * interface descriptor, the start action, a minimum APK version, the required features and an
 * extra bundle that carries the client name. When the service binds, createServiceInterface turns
 * the raw IBinder into an IFusedLocationService, and interfaceHolder then exposes it to callers.
 */
package app.location;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.location.d1_2;

import app.connect.ClientSettings;
import app.connect.ServiceClient;

public class LocationClient extends ServiceClient {
    /**
     * Keeps a reference to this client so the current service interface can be fetched on demand.
     */
    protected final InterfaceHolder<IFusedLocationService> interfaceHolder = new ServiceInterfaceHolder(this);
    private final String clientName;

    public LocationClient(Context context, Looper looper, com.google.android.gms.common.api.ba_2.o_2 connectionCallbacks,
            com.google.android.gms.common.api.ba_2.v_2 connectionFailedListener, String name, ClientSettings clientSettings) {
        super(context, looper, 23, clientSettings, connectionCallbacks, connectionFailedListener);
        this.clientName = name;
    }

    @Override
    protected final Bundle getExtraArgs() {
        Bundle arg = new Bundle();
        arg.putString("client_name", this.clientName);
        return arg;
    }

    @Override
    public final com.google.android.gms.common.v_2[] getRequiredFeatures() {
        return d1_2.case_;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder service) {
        if (service == null) {
            return null;
        }
        // queryLocalInterface returns the in-process implementation when the service lives in the
        // same process. Otherwise the binder is wrapped in a LocationManagerProxy, which marshals
        // each call and is built with this same descriptor.
        IInterface iface = service.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        return iface instanceof IFusedLocationService ? (IFusedLocationService) iface : new LocationManagerProxy(service);
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }
}
