/*
 * Callback interface delivering one Frame together with two FrameHandler stage objects in a single
 * call.
 */
package app.callback;

import app.model.Frame;
import app.model.stage.FrameHandler;

public interface DualCallback {
    void onDualResult(Frame first, FrameHandler stage2, FrameHandler stage3);
}
