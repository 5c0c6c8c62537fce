/*
 * Runs submitted tasks by posting them to a handler on the given looper, one at a time, in posting
 * order.
 */
package thread;

import android.os.Handler;
import android.os.Looper;

import handler.BaseMapView;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private final Handler handler;

    public MainThreadExecutor(Looper mainLooper) {
        handler = new BaseMapView(mainLooper);
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}
