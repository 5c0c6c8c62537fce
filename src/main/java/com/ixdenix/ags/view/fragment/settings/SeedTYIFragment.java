/*
 * Seed settings page that keeps SeedBaseFragment's setup unchanged and supplies an empty default
 * parameter list. Its own id-to-view cache is filled lazily by getCachedView and emptied by
 * releaseResources when the view is destroyed.
 */
package com.ixdenix.ags.view.fragment.settings;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.param.MultiTypeAdapter;

public final class SeedTYIFragment extends SeedBaseFragment {
    public Map<Integer, View> viewCache;

    public SeedTYIFragment() {
        super();
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public void setupViews() {
        super.setupViews();
    }

    /**
     * Same caching as RcControllerFragment: null when getView() or the lookup is null, and misses are
     * not cached.
     */
    public View getCachedView(int id) {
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
        // Empties viewCache after super.onDestroyView(), so cached views are not reused afterwards.
        releaseResources();
    }

    @Override
    public List<MultiTypeAdapter.ItemType> getDefaultParams() {
        // Collections.emptyList is immutable, so callers cannot add items to this list.
        return java.util.Collections.emptyList();
    }

    @Override
    public void releaseResources() {
        // After clearing, the next lookup searches the current view again.
        this.viewCache.clear();
    }
}
