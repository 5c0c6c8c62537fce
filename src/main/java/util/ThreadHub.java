package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread pool the video link's loops (read, process, write, decode, reconnect) run on.
 * After shutdown the next getExecutor starts a fresh pool.
 */
public class ThreadHub {
    private static final ThreadHub instance = new ThreadHub();
    private ExecutorService executor;

    private ThreadHub() {
    }

    public static ThreadHub getInstance() {
        return instance;
    }

    public static ThreadHub getPool() {
        return instance;
    }

    public synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
