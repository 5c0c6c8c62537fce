/*
 * Converts a status code into a ConnectionResult for subclasses through onResult. For code 0,
 * shouldFail decides the outcome.
 */
package app.connect;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

abstract class ResultCallback extends ListenerHolder {
    final BaseClient client2;
    public final int statusCode;
    public final Bundle extras;

    protected ResultCallback(BaseClient client, int i2, Bundle bundle) {
        // Passes Boolean true as the listener, so deliver calls notifyListener until the holder is
        // cleared.
        super(client, true);
        this.client2 = client;
        this.statusCode = i2;
        this.extras = bundle;
    }

    protected abstract void onResult(ConnectionResult l);

    protected abstract boolean shouldFail();

    @Override
    protected final void notifyListener(Object obj) {
        ConnectionResult connectionResult;
        // Example: code 0 with shouldFail true returns without touching the client; with false the
        // client moves to state 1 and onResult gets code 8. Any other code, such as 4, gives state
        // 1 and a result carrying that code.
        if (this.statusCode == 0) {
            if (shouldFail()) {
                return;
            }
            BaseClient.setState(this.client2, 1, null);
            connectionResult = new ConnectionResult(8, null);
        } else {
            BaseClient.setState(this.client2, 1, null);
            // The resolution is the PendingIntent stored under "pendingIntent", or null when there
            // are no extras.
            connectionResult = new ConnectionResult(this.statusCode, this.extras != null ? (PendingIntent) this.extras.getParcelable("pendingIntent") : null);
        }
        onResult(connectionResult);
    }

    @Override
    protected final void onRelease() {
    }
}
