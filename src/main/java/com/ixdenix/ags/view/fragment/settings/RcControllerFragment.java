/*
 * Controller settings page that hides the base page's button group, list and hint. It shows its
 * connect layout only while connected. Views come from an id cache that releaseResources empties
 * when the view is destroyed, so a later view tree is searched afresh rather than served stale
 * views.
 */
package com.ixdenix.ags.view.fragment.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdenix.api.widget.ButtonGroup;

import app.device.IdTask;
import com.ixdenix.ags.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RcControllerFragment extends IControllerFragment {
    public Map<Integer, View> viewCache;

    public RcControllerFragment() {
        super();
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public void setupViews() {
        // Runs after super.setupViews, so these three views end up gone whatever that call set.
        super.setupViews();
        ((ButtonGroup) findViewCached(R.id.buttonGroup)).setVisibility(View.GONE);
        ((ListView) findViewCached(R.id.listView)).setVisibility(View.GONE);
        ((TextView) findViewCached(R.id.hintText)).setVisibility(View.GONE);
    }

    /**
     * Returns null if getView() or the lookup gives null; only found views are cached, so misses are
     * searched again.
     */
    public View findViewCached(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    cache.put(Integer.valueOf(id), view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops references to views of the destroyed tree.
        releaseResources();
    }

    /**
     * Hides extraLayout on every call. connectLayout follows the flag: true shows it and false
     * hides it.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        ((LinearLayout) findViewCached(R.id.extraLayout)).setVisibility(View.GONE);
        ((LinearLayout) findViewCached(R.id.connectLayout)).setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    @Override
    public IdTask createPendingState() {
        return new IdTask();
    }

    @Override
    public void releaseResources() {
        this.viewCache.clear();
    }
}
