/*
 * Client proxy for UI settings: each setter parcels one boolean and sends it without reading a
 * reply value, using code 3 for the compass and code 1 for the location button.
 */
package maps.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import maps.ipc.BaseProxy;
import maps.ipc.ParcelHelper;

public final class UiSettingsDelegateProxy extends BaseProxy implements UiSettingsDelegate {
    UiSettingsDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void setCompassEnabled(boolean z) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeBoolean(data, z);
        transactNoResult(3, data);
    }

    @Override
    public final void setMyLocationButtonEnabled(boolean z) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeBoolean(data, z);
        // These codes must match the remote interface's numbering, which does not follow the order
        // the methods are declared in.
        transactNoResult(1, data);
    }
}
