/*
 * Runs on the manager's handler and acts on two delayed messages keyed by ConnectionKey. What 1
 * ends a bind that never got its callback, and what 0 tears down a connection entry left with no
 * clients. Both lock the manager's connection-status map, the same lock ServiceConnectionState
 * takes in its callbacks, so a late callback and a timeout cannot run at once. Returning false for
 * other codes lets the Handler fall back to its own handleMessage.
 */
package app.connect;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ManagerHandlerCallback implements Handler.Callback {

    final ConnectionManager2 manager;

    ManagerHandlerCallback(final ConnectionManager2 connectionManager2, final ManagerAccessor accessor) {
        this.manager = connectionManager2;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        switch (message.what) {
            default: {
                return false;
            }

            // Timed out waiting for the service connection callback
            case 1: {

                synchronized (ConnectionManager2.getConnectionStatus(this.manager)) {
                    final ConnectionKey connectionKey = (ConnectionKey) message.obj;
                    final ServiceConnectionState serviceConnectionState = (ServiceConnectionState) ConnectionManager2.getConnectionStatus(this.manager).get(connectionKey);
                    // Only state 3, set by connect and replaced when a real callback arrives,
                    // counts as still waiting. If the callback already came, the message is
                    // consumed and nothing happens.
                    if (serviceConnectionState != null && serviceConnectionState.getState() == 3) {
                        final String value = String.valueOf(connectionKey);
                        Log.e("GmsClientSupervisor", new StringBuilder(value.length() + 47).append("Timeout waiting for ServiceConnection callback ").append(value).toString(), new Exception());
                        ComponentName componentName;
                        // The name reported in the forced disconnect prefers the one the state
                        // last saw, then the key's. Failing both, it uses a component named
                        // "unknown" under the key's package.
                        if ((componentName = serviceConnectionState.getComponentName()) == null) {
                            componentName = connectionKey.getComponentName();
                        }
                        ComponentName componentName2;
                        if ((componentName2 = componentName) == null) {
                            final String packageName = connectionKey.getPackageName();
                            Preconditions.checkNotNullReference(packageName);
                            componentName2 = new ComponentName(packageName, "unknown");
                        }
                        serviceConnectionState.onServiceDisconnected(componentName2);
                        return true;
                    }
                    return true;
                }
            }
            // Release a connection that no longer has any clients
            case 0: {

                synchronized (ConnectionManager2.getConnectionStatus(this.manager)) {
                    final ConnectionKey connectionKey2 = (ConnectionKey) message.obj;
                    final ServiceConnectionState serviceConnectionState2 = (ServiceConnectionState) ConnectionManager2.getConnectionStatus(this.manager).get(connectionKey2);
                    // The entry is removed only if no client has registered since the message was
                    // posted. If it is still bound, cleanUp unbinds it first.
                    if (serviceConnectionState2 != null && serviceConnectionState2.isConnectionsEmpty()) {
                        if (serviceConnectionState2.isBound()) {
                            serviceConnectionState2.cleanUp("GmsClientSupervisor");
                        }
                        ConnectionManager2.getConnectionStatus(this.manager).remove(connectionKey2);
                        return true;
                    }
                }
            }
        }
        return true;
    }
}
