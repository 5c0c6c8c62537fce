/*
 * Binder interface that exposes the remote side's version number and current ServiceState.
 */
package app.connect;

import android.os.IInterface;

import app.remote.ServiceState;

public interface ApiService extends IInterface {
    int getVersion();

    ServiceState getServiceState();
}
