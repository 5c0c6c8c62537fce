/*
 * Tracks one binding to a service for a ConnectionKey and fans its ServiceConnection callbacks out
 * to every client connection registered in its map. connect binds through the owner's connection
 * monitor and posts a timeout message. onServiceConnected and onServiceDisconnected cancel that
 * timeout under the owner's connection-status lock and forward the event. state is 3 while a bind
 * is pending, 1 once connected and 2 otherwise, and cleanUp unbinds and returns it to 2.
 */
package app.connect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

final class ServiceConnectionState implements ServiceConnection, ConnectionRecord {
    private final ConnectionKey key;
    /**
     * Clients register and look up with the keys. The values are the connections that receive the
     * forwarded callbacks.
     */
    private final Map<ServiceConnection, ServiceConnection> connections;
    private int state;
    private boolean bound;
    private IBinder binder;
    private ComponentName componentName;

    final ConnectionManager2 owner;

    public ServiceConnectionState(final ConnectionManager2 owner, final ConnectionKey key) {
        this.owner = owner;
        this.key = key;
        this.connections = new HashMap<ServiceConnection, ServiceConnection>();
        this.state = 2;
    }

    public final boolean isBound() {
        return this.bound;
    }

    public final void removeConnection(final ServiceConnection serviceConnection, final String tag) {
        this.connections.remove(serviceConnection);
    }

    public final int getState() {
        return this.state;
    }

    public final void cleanUp(String tag) {
        // Any pending timeout for this key is cancelled before unbinding, so a timeout cannot fire
        // against a connection already released.
        ConnectionManager2.getHandler(this.owner).removeMessages(1, key);
        final ConnectionManager2 owner = this.owner;
        ConnectionManager2.getConnectionMonitor(owner).unbindService(ConnectionManager2.getAppContext(owner), this);
        this.bound = false;
        this.state = 2;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final boolean hasConnection(final ServiceConnection serviceConnection) {
        return this.connections.containsKey(serviceConnection);
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final void addConnection(final ServiceConnection serviceConnection, final ServiceConnection serviceConnection2, final String tag) {
        this.connections.put(serviceConnection, serviceConnection2);
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        synchronized (ConnectionManager2.getConnectionStatus(owner)) {
            // Timeout messages carry this same key object, and removeMessages matches the object
            // by reference, so only this binding's timeout is cancelled.
            ConnectionManager2.getHandler(this.owner).removeMessages(1, this.key);
            this.binder = binder;
            this.componentName = componentName;
            for (final ServiceConnection serviceConnection : this.connections.values()) {
                serviceConnection.onServiceConnected(componentName, binder);
            }
            // state becomes 1 only after every client has been told, while the lock is still held.
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        synchronized (ConnectionManager2.getConnectionStatus(owner)) {
            ConnectionManager2.getHandler(this.owner).removeMessages(1, this.key);
            this.binder = null;
            this.componentName = componentName;
            for (final ServiceConnection serviceConnection : this.connections.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }
            this.state = 2;
        }
    }

    public final boolean isConnectionsEmpty() {
        return this.connections.isEmpty();
    }

    public final void connect(final String tag, final Executor executor) {
        this.state = 3;
        final ConnectionManager2 owner = this.owner;
        // bound records whether the bind call accepted the request. The key supplies both the
        // intent and the bind flags.
        this.bound = ConnectionManager2.getConnectionMonitor(owner).bindService(ConnectionManager2.getAppContext(owner), tag, this.key.buildIntent(ConnectionManager2.getAppContext(owner)), this, this.key.getFlags(), executor);
        if (this.bound) {
            // Schedule a timeout in case the connection callback never arrives
            final Message obtainMessage = ConnectionManager2.getHandler(this.owner).obtainMessage(1, this.key);
            // The delay comes from the owner's keep-alive setting. If no callback arrives first,
            // ManagerHandlerCallback forces a disconnect when the message fires.
            ConnectionManager2.getHandler(this.owner).sendMessageDelayed(obtainMessage, ConnectionManager2.getKeepAliveMs(this.owner));
        } else {
            this.state = 2;
            try {
                final ConnectionManager2 owner2 = this.owner;
                // A failed bind is still unbound, and any IllegalArgumentException the unbind
                // raises is ignored so connect returns normally.
                ConnectionManager2.getConnectionMonitor(owner2).unbindService(ConnectionManager2.getAppContext(owner2), this);
            }
            catch (IllegalArgumentException ex) {}
        }
    }
}
