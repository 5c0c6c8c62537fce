/*
 * Callback interface that hands one Frame to its implementer through onComplete.
 */
package app.callback;

import app.model.Frame;

public interface CompletionCallback {
    void onComplete(Frame frameData);
}
