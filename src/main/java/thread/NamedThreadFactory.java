/*
 * Creates threads from the default factory and wraps each task in PriorityRunnable. Threads are
 * named with the given name and a running index in brackets.
 */
package thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.connect.Preconditions;

public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger();
    private final ThreadFactory backingFactory = Executors.defaultThreadFactory();
    private final String name;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        final Thread result = backingFactory.newThread(new PriorityRunnable(runnable, 0 ));
        // getAndIncrement keeps indexes unique under concurrent calls; for name "io" the first two
        // threads become io[0] and io[1].
        result.setName(name + "[" + threadCount.getAndIncrement() + "]");
        return result;
    }
}
