/*
 * Brings one LifecycleCallback up to its LifecycleFragment's current state. It replays, in order,
 * the calls the fragment makes in onCreate, onStart, onResume, onStop and onDestroy. addCallback
 * posts it on the main looper when a callback joins a fragment that has already been created.
 */
package app.client;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Task to invoke LifecycleCallback specific methods, in order, on the current Fragment.
 */
final class FragmentCallbackTask implements Runnable {
    final LifecycleFragment fragment;
    final LifecycleCallback callback;
    final String tag;

    FragmentCallbackTask(LifecycleFragment fragment, LifecycleCallback callback, String tag) {
        this.fragment = fragment;
        this.callback = callback;
        this.tag = tag;
    }

    public final void run() {
        // The saved Bundle is looked up under the callback's tag, the same key onSaveInstanceState
        // writes. Example: state 4 replays everything except else_.
        if (LifecycleFragment.getState(this.fragment) > 0) {
            this.callback.case_(LifecycleFragment.getSavedState(this.fragment) != null ? LifecycleFragment.getSavedState(this.fragment).getBundle(this.tag) : null);
        }

        if (LifecycleFragment.getState(this.fragment) >= 2) {
            this.callback.break_();
        }

        if (LifecycleFragment.getState(this.fragment) >= 3) {
            this.callback.goto_();
        }

        if (LifecycleFragment.getState(this.fragment) >= 4) {
            this.callback.catch_();
        }

        if (LifecycleFragment.getState(this.fragment) >= 5) {
            this.callback.else_();
        }

    }
}
