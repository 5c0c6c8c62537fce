/*
 * Keeps one ServiceConnectionState per ConnectionKey, shared by every ServiceConnection bound to
 * that key, in a map guarded by locking the map itself. The first bind for a key creates and
 * connects the state; a later bind joins the existing one. Unbinding the last connection posts a
 * delayed message (what 0, object the key) to the handler, and a new bind for the same key removes
 * that message first. The static accessors expose private fields to other classes in the package.
 */
package app.connect;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

import app.binder.CallbackHandler;
import app.tracking.ConnectionTracker;

final class ConnectionManager2 extends ClientSupervisor {

    /**
     * Any code that reaches the map through getConnectionStatus must also synchronize on the map.
     */
    @GuardedBy("connectionStatus")
    private final HashMap<ConnectionKey, ServiceConnectionState> connectionStatus = new HashMap<>();
    private final Context appContext;
    private final ConnectionTracker connectionMonitor;
    private final long unbindDelayMs;
    private final long keepAliveMs;
    private volatile Handler handler;
    private final SupervisorCallback handlerCallback;

    ConnectionManager2(Context context, Looper looper) {
        // The callback is created before the handler because the handler is constructed around it.
        handlerCallback = new SupervisorCallback(this, null);
        appContext = context.getApplicationContext();
        handler = new CallbackHandler(looper, handlerCallback);
        connectionMonitor = ConnectionTracker.getInstance();
        // 5000 ms is the delay between the last unbind for a key and its message. 300000 ms is
        // five minutes.
        unbindDelayMs = 5000L;
        keepAliveMs = 300000L;
    }

    static ConnectionTracker getConnectionMonitor(ConnectionManager2 manager) {
        return manager.connectionMonitor;
    }

    /**
     * Returns the live map, not a copy.
     */
    static HashMap getConnectionStatus(ConnectionManager2 manager) {
        return manager.connectionStatus;
    }

    static long getKeepAliveMs(ConnectionManager2 manager) {
        return manager.keepAliveMs;
    }

    static Context getAppContext(ConnectionManager2 manager) {
        return manager.appContext;
    }

    static Handler getHandler(ConnectionManager2 manager) {
        return manager.handler;
    }

    @Override
    protected final boolean bindServiceImpl(ConnectionKey connectionKey, ServiceConnection serviceConnection, String str, Executor executor) {
        Preconditions.checkNotNull(serviceConnection, "ServiceConnection must not be null");
        synchronized (connectionStatus) {
            ServiceConnectionState connection = connectionStatus.get(connectionKey);
            boolean bound;
            if (connection == null) {
                connection = new ServiceConnectionState(this, connectionKey);
                connection.addConnection(serviceConnection, serviceConnection, str);
                connection.connect(str, executor);
                connectionStatus.put(connectionKey, connection);
            } else {
                // Removes a message that an earlier unbind of the last connection posted, so a
                // rebind within 5000 ms cancels it.
                handler.removeMessages(0, connectionKey);
                // Each ServiceConnection may appear only once per key, so binding it twice without
                // an unbind in between throws.
                if (connection.hasConnection(serviceConnection)) {
                    throw new IllegalStateException(
                            "Trying to bind a GmsServiceConnection that was already connected before.  config=" + connectionKey.toString());
                }
                connection.addConnection(serviceConnection, serviceConnection, str);
                // In state 1 the new caller is told at once, using the state's current component
                // name and binder. In state 2 a new connect is started. Other states only record
                // the connection.
                switch (connection.getState()) {
                    case 1:
                        serviceConnection.onServiceConnected(connection.getComponentName(), connection.getBinder());
                        break;
                    case 2:
                        connection.connect(str, executor);
                        break;
                    default:
                }
            }
            // The returned value is the shared state's isBound after this call, read under the
            // lock.
            bound = connection.isBound();
        }
        return bound;
    }

    @Override
    protected final void unbindServiceImpl(ConnectionKey connectionKey, ServiceConnection serviceConnection, String str) {
        Preconditions.checkNotNull(serviceConnection, "ServiceConnection must not be null");
        synchronized (connectionStatus) {
            ServiceConnectionState connection = connectionStatus.get(connectionKey);
            // Unbinding a key that has no state throws IllegalStateException, and so does
            // unbinding a connection not registered under that key.
            if (connection == null) {
                throw new IllegalStateException("Nonexistent connection status for service config: " + connectionKey.toString());
            } else if (connection.hasConnection(serviceConnection)) {
                connection.removeConnection(serviceConnection, str);
                // Only the removal that empties the state posts the message. The key is the
                // message object so that removeMessages(0, key) in bindServiceImpl can match it.
                if (connection.isConnectionsEmpty()) {
                    Message obtainMessage = handler.obtainMessage(0, connectionKey);
                    handler.sendMessageDelayed(obtainMessage, unbindDelayMs);
                }
            } else {
                throw new IllegalStateException(
                        "Trying to unbind a GmsServiceConnection  that was not bound before.  config=" + connectionKey.toString());
            }
        }
    }
}
