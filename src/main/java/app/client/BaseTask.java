package app.client;

/** Base class for a task that can be executed. */
public abstract class BaseTask {

  /**
   * Runs the task's work, which each subclass supplies.
   */
  public abstract void execute();
}
