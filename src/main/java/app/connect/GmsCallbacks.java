/*
 * Receives the remote service's ready callback and hands it to BaseClient once.
 * onServiceReadyWithInfo stores the connection info on the client and forwards the info's bundle
 * to onServiceReady. onServiceReady passes the result on with the stored client id, then drops its
 * client reference, so any later ready call of either kind fails its null check.
 */
package app.connect;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class GmsCallbacks extends GmsCallbacksStub {
    private BaseClient client;
    private final int clientId;

    public GmsCallbacks(BaseClient client, int clientId) {
        this.client = client;
        this.clientId = clientId;
    }

    @Override
    public final void onServiceReadyWithInfo(int i2, IBinder iBinder, ConnectionInfo connectionInfo) {
        Preconditions.checkNotNull(this.client, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
        // The info must be non-null before it is stored, because its bundle is read right after.
        Preconditions.checkNotNullReference(connectionInfo);
        BaseClient.setConnectionInfo(this.client, connectionInfo);
        onServiceReady(i2, iBinder, connectionInfo.bundle);
    }

    @Override
    public final void onStatus(int i2, Bundle bundle) {
        // Logs with a stack trace; the status code and bundle are ignored.
        Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
    }

    @Override
    public final void onServiceReady(int i2, IBinder iBinder, Bundle bundle) {
        Preconditions.checkNotNull(this.client, "onPostInitComplete can be called only once per call to getRemoteService");
        this.client.onPostInitComplete(i2, iBinder, bundle, this.clientId);
        this.client = null;
    }
}
