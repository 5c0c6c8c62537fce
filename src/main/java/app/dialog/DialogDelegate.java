package app.dialog;

import app.action.ActionMode;

/**
 * Callbacks for action modes of a delegated dialog.
 */
public interface DialogDelegate {

    /**
     * Starts an action mode for the given callback.
     *
     * @param callback Callback to control the lifecycle of this action mode
     * @return The action mode that was started, or null
     */
    ActionMode startSupportActionMode(ActionMode.Callback callback);

    /**
     * Called when an action mode has been started.
     */
    void onSupportActionModeStarted(ActionMode mode);

    /**
     * Called when an action mode has been finished.
     */
    void onSupportActionModeFinished(ActionMode mode);
}
