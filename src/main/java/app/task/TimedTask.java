/*
 * Task that runs its stored function once each time nextDelay is called, then returns -1 as the
 * delay.
 */
package app.task;

import function.Function0;

public final class TimedTask extends BaseTask {

    final Function0 task;
    final String name;
    final boolean periodic;

    public TimedTask(Function0 task, String name, boolean periodic, String parent, boolean enabled) {
        super(parent, enabled);
        this.task = task;
        this.name = name;
        this.periodic = periodic;
    }

    @Override
    public long nextDelay() {
        task.invoke();
        return -1;
    }
}
