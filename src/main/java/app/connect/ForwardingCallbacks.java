/*
 * Adapts a ClientCallbacks to BaseClient.Callbacks by passing onConnected and
 * onConnectionSuspended straight through to the wrapped delegate, unchanged.
 */
package app.connect;

import android.os.Bundle;

import app.api.ClientCallbacks;

final class ForwardingCallbacks implements BaseClient.Callbacks {
    final ClientCallbacks delegate;

    ForwardingCallbacks(final ClientCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionSuspended(final int cause) {
        this.delegate.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(final Bundle bundle) {
        this.delegate.onConnected(bundle);
    }
}
