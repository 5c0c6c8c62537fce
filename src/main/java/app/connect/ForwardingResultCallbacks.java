/*
 * Adapts an app.api FailureListener to BaseClient.FailureListener, forwarding each
 * onConnectionFailed result unchanged to the wrapped delegate.
 */
package app.connect;

import app.api.FailureListener;

final class ForwardingResultCallbacks implements BaseClient.FailureListener {
    final FailureListener delegate;

    ForwardingResultCallbacks(final FailureListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(final com.google.android.gms.common.l_2 result) {
        this.delegate.onConnectionFailed(result);
    }
}
