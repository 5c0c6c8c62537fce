/*
 * Replays LifecycleCallback methods on one callback so that it catches up with the state its owner
 * reports through SessionStartEvent.getState. Each step runs only when that state has reached its
 * threshold, so the callback receives every earlier call in order.
 */
package app.client;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Task to invoke LifecycleCallback specific methods, in order, on the current Fragment.
 */
final class ActivityCallbackTask implements Runnable {
    final SessionStartEvent owner;
    final LifecycleCallback activityEvent;
    final String callbackEvent;

    ActivityCallbackTask(SessionStartEvent owner, LifecycleCallback activityEvent, String callbackEvent) {
        this.owner = owner;
        this.activityEvent = activityEvent;
        this.callbackEvent = callbackEvent;
    }

    public final void run() {
        // A state above zero triggers case_ with the Bundle saved under callbackEvent, or with
        // null when the owner has no saved state. For example, state 3 runs case_, break_ and
        // goto_, but not catch_ or else_.
        if (SessionStartEvent.getState(this.owner) > 0) {
            this.activityEvent.case_(SessionStartEvent.getSavedState(this.owner) != null ? SessionStartEvent.getSavedState(this.owner).getBundle(this.callbackEvent) : null);
        }

        if (SessionStartEvent.getState(this.owner) >= 2) {
            this.activityEvent.break_();
        }

        if (SessionStartEvent.getState(this.owner) >= 3) {
            this.activityEvent.goto_();
        }

        if (SessionStartEvent.getState(this.owner) >= 4) {
            this.activityEvent.catch_();
        }

        if (SessionStartEvent.getState(this.owner) >= 5) {
            this.activityEvent.else_();
        }

    }
}
