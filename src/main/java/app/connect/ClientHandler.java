/*
 * Runs on the given looper and turns each connection message into client state changes and
 * listener calls. Every message is first checked against the client's generation. Failure codes 3,
 * 4 and 5 build a ConnectionResult for the failure listener and the client. Code 6 records a
 * disconnect, and callback codes 1, 2 and 7 deliver their ListenerHolder.
 */
package app.connect;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import app.common.LooperHandler;

final class ClientHandler extends LooperHandler {
    final BaseClient client;

    public ClientHandler(BaseClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    /**
     * Releases a holder without notifying it: onRelease lets the subclass clean up, then
     * unregister nulls the listener and removes the holder from the client's list.
     */
    private static final void dispatchCallback(Message msg) {
        ListenerHolder obj = (ListenerHolder) msg.obj;
        obj.onRelease();
        obj.unregister();
    }

    private static final boolean isCallbackMessage(Message msg) {
        switch (msg.what) {
            case 1:
            case 2:
            case 7:
                return true;
        }

        return false;
    }

    @Override
    public final void handleMessage(Message msg) {
        // messages from an earlier connection attempt only release their callbacks
        if (this.client.generation.get() != msg.arg1) {
            if (isCallbackMessage(msg)) {
                dispatchCallback(msg);
            }
            return;
        }

        // With no connection attempt in progress, codes 1, 5 and 7, and code 4 when retry is
        // disabled, are only released and never reach their handlers below.
        if ((msg.what == 1 || msg.what == 7 || (msg.what == 4 && !this.client.isRetryEnabled())
                || msg.what == 5) && !this.client.isConnecting()) {
            dispatchCallback(msg);
            return;
        }
        if (msg.what == 4) {
            BaseClient.setLastError(this.client, new ConnectionResult(msg.arg2));
            // Code 4 first records arg2 as the last error. If a retry is needed and no connection
            // info has arrived yet, the client moves back to state 3 instead of reporting failure.
            if (BaseClient.needsRetry(this.client) && !BaseClient.hasConnectionInfo(this.client)) {
                BaseClient.setState(this.client, 3, null);
                return;
            }

            // Falls back to a result with status code 8 when the client holds none, so the
            // listener never receives null.
            ConnectionResult connectionResult = BaseClient.getConnectionResult(this.client) != null ? BaseClient.getConnectionResult(this.client) : new ConnectionResult(8);
            this.client.connectionFailedListener.onConnectionFailed(connectionResult);
            this.client.handleConnectionResult(connectionResult);
            return;
        }

        if (msg.what == 5) {
            ConnectionResult connectionResult = BaseClient.getConnectionResult(this.client) != null ? BaseClient.getConnectionResult(this.client) : new ConnectionResult(8);
            this.client.connectionFailedListener.onConnectionFailed(connectionResult);
            this.client.handleConnectionResult(connectionResult);
            return;
        }

        if (msg.what == 3) {
            // arg2 is the status code. obj supplies the resolution only when it is a
            // PendingIntent; any other obj becomes null.
            ConnectionResult connectionResult = new ConnectionResult(msg.arg2, msg.obj instanceof PendingIntent ? (PendingIntent)msg.obj : null);
            this.client.connectionFailedListener.onConnectionFailed(connectionResult);
            this.client.handleConnectionResult(connectionResult);
            return;
        }

        if (msg.what == 6) {
            // Moves to state 5, passes the cause in arg2 to any remote service, notifies the
            // client, and then sets the final state.
            BaseClient.setState(this.client, 5, null);
            if (BaseClient.getRemoteService(this.client) != null) {
                BaseClient.getRemoteService(this.client).notifyFailed(msg.arg2);
            }

            this.client.onDisconnected(msg.arg2);
            BaseClient.setFinalState(this.client, 5, 1, null);
            return;
        }

        // A code 2 that arrives after the connection dropped is released rather than delivered.
        if (msg.what == 2 && !this.client.isConnected()) {
            dispatchCallback(msg);
            return;
        }

        // Only codes 1, 2 and 7 pass this check, and deliver notifies the holder and then
        // unregisters it.
        if (isCallbackMessage(msg)) {
            ListenerHolder callbackHolder = (ListenerHolder) msg.obj;
            callbackHolder.deliver();
            return;
        }

        // Any other code is logged as a terrible failure with a stack trace and otherwise ignored.
        StringBuilder sb = new StringBuilder(45);
        sb.append("Don't know how to handle message: ");
        sb.append(msg.what);
        Exception e = new Exception();
        Log.wtf("GmsClient", sb.toString(), e);
    }
}
