/*
 * Base for fragments hosted by a MapBaseActivity. It forwards canvas requests to that activity and
 * fails fast when hosted elsewhere or detached. Subclasses pass their layout id through the
 * constructor and have releaseResources called when their view is destroyed.
 */
package com.ixdenix.ags.view.fragment;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ixdenix.ags.view.activity.MapBaseActivity;

import callbacks.BaseFragment;
import app.map.BoardView;
import app.ui.param.MapOverlayView;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBaseFragment extends BaseFragment {
    public Map<Integer, View> viewCache;

    /**
     * Each instance starts with its own empty cache.
     */
    public MapBaseFragment(int layoutId) {
        super(layoutId);
        this.viewCache = new LinkedHashMap<>();
    }

    /**
     * Throws IllegalStateException unless getActivity() yields a MapBaseActivity; a null activity
     * also throws, since instanceof is false for null.
     */
    public final BoardView getCanvas() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MapBaseActivity) {
            return ((MapBaseActivity) activity).getCanvas();
        }
        throw new IllegalStateException("cannot get canvas");
    }

    /**
     * Uses the same host check as getCanvas, with its own message.
     */
    public final MapOverlayView getDroneCanvas() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MapBaseActivity) {
            return ((MapBaseActivity) activity).getDroneCanvas();
        }
        throw new IllegalStateException("cannot get drone canvas");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView(), so subclasses release their state last.
        releaseResources();
    }
}
