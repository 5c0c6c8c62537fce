/*
 * Process-wide thread pool, created lazily and shared through getInstance. execute hands tasks to
 * it, and shutdown stops it and clears the singleton so the next getInstance builds a fresh pool.
 */
package app.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkerExecutor {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile WorkerExecutor instance = null;
    private ExecutorService executor = null;

    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

    private WorkerExecutor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Because the queue is unbounded, threads beyond cpuCount are not started; extra tasks
        // wait in the queue.
        this.executor = new ThreadPoolExecutor(cpuCount, cpuCount * 2, 1, TimeUnit.SECONDS,
                this.taskQueue, new ThreadPoolExecutor.AbortPolicy());
    }

    public static WorkerExecutor getInstance() {
        if (instance == null) {
            synchronized (WorkerExecutor.class) {
                if (instance == null) {
                    instance = new WorkerExecutor();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable task) {
        Executor executor = this.executor;
        // After shutdown this field is null, so a caller still holding the old instance has its
        // tasks dropped without error.
        if (executor != null) {
            executor.execute(task);
        }
    }

    public static void shutdown() {
        if (instance != null) {
            synchronized (WorkerExecutor.class) {
                if (instance != null) {
                    // shutdownNow interrupts running tasks and discards those still queued.
                    instance.executor.shutdownNow();
                    instance.executor = null;
                    instance = null;
                }
            }
        }
    }
}
