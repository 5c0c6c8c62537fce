package app.listener;

/**
 * Callback interface for defining action behavior
 */
public interface Action {
    /**
     *  Executes the action.
     */
    void execute();
}
