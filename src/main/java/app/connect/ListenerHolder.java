/*
 * Wraps one listener for a single delivery through the client's handler and stays in the client's
 * listener list until released. deliver reads the listener under the holder's own lock, calls
 * notifyListener outside that lock, marks the holder delivered and unregisters it. Once
 * clearListener or unregister has run, a later deliver notifies no one.
 */
package app.connect;

import android.util.Log;

public abstract class ListenerHolder<TListener> {
    private TListener listener;
    private boolean delivered;
    final BaseClient client;

    public ListenerHolder(BaseClient client, Object obj) {
        this.client = client;
        this.listener = (TListener) obj;
        this.delivered = false;
    }

    protected abstract void notifyListener(TListener tListener);

    protected abstract void onRelease();

    public final void clearListener() {
        synchronized (this) {
            this.listener = null;
        }
    }

    public final void deliver() {
        Object listener;
        synchronized (this) {
            listener = this.listener;
            // A second deliver only logs this warning. The first delivery's unregister has already
            // nulled the listener, so nothing is notified again.
            if (this.delivered) {
                String pathString = toString();
                StringBuilder stringBuilder = new StringBuilder(pathString.length() + 47);
                stringBuilder.append("Callback proxy ").append(pathString).append(" being reused. This is not safe.");
                Log.w("GmsClient", stringBuilder.toString());
            }
        }

        // The listener is notified outside the lock, so clearListener never waits on listener
        // code.
        if (listener != null) {
            try {
                notifyListener((TListener) listener);
            } catch (RuntimeException e) {
                throw e;
            }
        }

        // If notifyListener throws, the exception propagates before delivered is set and before
        // unregister runs.
        synchronized (this) {
            this.delivered = true;
        }

        unregister();
    }

    public final void unregister() {
        clearListener();
        // Removal synchronizes on the client's listener collection itself.
        synchronized (BaseClient.getListeners(this.client)) {
            BaseClient.getListeners(this.client).remove(this);
        }
    }
}
