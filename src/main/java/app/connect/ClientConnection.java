/*
 * Bridges an Android service binding into BaseClient. On connect it installs a service broker
 * under the client's service lock and reports success. On disconnect it clears the broker and
 * posts message 6 to the client's handler. Each report carries clientId so the handler can tell
 * events of this binding from those of a newer one.
 */
package app.connect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public final class ClientConnection implements ServiceConnection {
    private final int clientId;
    final BaseClient client;

    public ClientConnection(BaseClient client, int i2) {
        this.client = client;
        this.clientId = i2;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // A null binder gives no interface to talk to, so the client gets error code 16 and no
        // broker is set.
        if (iBinder == null) {
            BaseClient.reportError(this.client, 16);
            return;
        }
        synchronized (BaseClient.getServiceLock(this.client)) {
            // When the binder's local interface already implements ServiceBroker, it is used
            // directly. Otherwise calls are marshalled through a ServiceBrokerProxy wrapping the
            // binder.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            BaseClient.setServiceBroker(this.client, queryLocalInterface != null && (queryLocalInterface instanceof ServiceBroker) ? (ServiceBroker) queryLocalInterface : new ServiceBrokerProxy(iBinder));
        }

        this.client.onConnected(0, null, this.clientId);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (BaseClient.getServiceLock(this.client)) {
            BaseClient.setServiceBroker(this.client, null);
        }

        // arg1 carries clientId, which ClientHandler compares with the client's current
        // generation. arg2 of 1 is the cause it later passes to notifyFailed and onDisconnected.
        this.client.handler.sendMessage(this.client.handler.obtainMessage(6, this.clientId, 1));
    }
}
