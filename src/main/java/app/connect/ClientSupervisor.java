/*
 * Holds the process-wide ConnectionManager2 that binds and unbinds services for clients, plus a
 * lazily started HandlerThread whose looper it may use. Both singletons are created under one
 * static lock. unbindService packs its arguments into a ConnectionKey and hands it to the
 * subclass's unbindServiceImpl.
 */
package app.connect;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

public abstract class ClientSupervisor {
    private static final Object lock;
    private static ConnectionManager2 instance = null;
    private static int bindTimeout;
    static HandlerThread handlerThread;
    private static boolean useHandlerThread;

    public static int getBindTimeout() {
        return bindTimeout;
    }

    public static HandlerThread getHandlerThread() {
        // The thread is started once under the lock, and later calls get the same running thread.
        synchronized (ClientSupervisor.lock) {
            if (ClientSupervisor.handlerThread != null) {
                return ClientSupervisor.handlerThread;
            }
            (ClientSupervisor.handlerThread = new HandlerThread("GoogleApiHandler", 9)).start();
            return ClientSupervisor.handlerThread;
        }
    }

    public static ClientSupervisor getInstance(final Context context) {
        synchronized (ClientSupervisor.lock) {
            // The application context is kept rather than the caller's. The looper comes from the
            // shared handler thread when useHandlerThread is set, and otherwise from the context's
            // main looper.
            if (ClientSupervisor.instance == null) {
                ClientSupervisor.instance = new ConnectionManager2(context.getApplicationContext(), ClientSupervisor.useHandlerThread ? getHandlerThread().getLooper() : context.getMainLooper());
            }
        }
        return ClientSupervisor.instance;
    }

    protected abstract boolean bindServiceImpl(final ConnectionKey key, final ServiceConnection connection, final String tag, final Executor executor);

    protected abstract void unbindServiceImpl(final ConnectionKey key, final ServiceConnection connection, final String tag);

    public final void unbindService(final String packageName, final String action, final int flags, final ServiceConnection serviceConnection, final String tag, final boolean dynamic) {
        this.unbindServiceImpl(new ConnectionKey(packageName, action, flags, dynamic), serviceConnection, tag);
    }

    static {
        lock = new Object();
        ClientSupervisor.bindTimeout = 4225;
    }
}
