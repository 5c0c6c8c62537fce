// Stand-in for the D2D radio SDK's controller (vendor SDK, not on Maven Central).
package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

/**
 * The handset's D2D radio. No radio can be had here: started, it reports no link and the lowest
 * signal level once; stopped, it reports nothing more.
 */
public class D2dController {
    private final D2dControlListener listener;
    private boolean running;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        listener.onLinkConnectionChanged(false);
        listener.onControllerSignalChanged(-90);
    }

    public void stop() {
        running = false;
    }
}
