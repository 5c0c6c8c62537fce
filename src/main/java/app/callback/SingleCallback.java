/*
 * Callback interface that passes one Frame result to onItem per call.
 */
package app.callback;

import app.model.Frame;

public interface SingleCallback {
    void onItem(Frame result);
}
