/*
 * Calibration screen under a toolbar. onCreate sets the title, routes back and confirm clicks to
 * this activity, and seeds two roller widgets and two calibration widgets with mirrored values.
 * Every view lookup goes through an id cache that fills lazily.
 */
package com.ixdenix.ags.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdenix.ags.view.widget.CalibView;
import com.ixdenix.ags.view.widget.RollerView;

import com.ixdenix.ags.R;
import app.list.ToolbarActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CalibControllerActivity extends ToolbarActivity implements View.OnClickListener {
    public Map<Integer, View> viewCache;

    public CalibControllerActivity() {
        super(R.layout.calibController);
        this.viewCache = new LinkedHashMap();
    }

    /**
     * Returns the cached view if there is one, else searches the activity. Only hits are stored,
     * so an absent id returns null and is searched again on each call.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                cache.put(Integer.valueOf(id), view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Reads the clicked id, but no action is bound to it.
        Integer id;
        if (view != null) {
            id = view.getId();
        } else {
            id = null;
        }
        int backId = R.id.backImage;
        if ((id == null || id.intValue() != backId) && id != null) {
            id.intValue();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Lookups follow super.onCreate. Each cast assumes that id exists with that widget type,
        // since a null result throws on the next call. Left and right get mirrored values: -95/95
        // percent and (50,50)/(-50,-50).
        super.onCreate(bundle);
        ((TextView) findCachedView(R.id.titleText)).setText(getString(R.string.calibController));
        ((ImageView) findCachedView(R.id.backImage)).setOnClickListener(this);
        ((ImageView) findCachedView(R.id.confirmImage)).setOnClickListener(this);
        ((RollerView) findCachedView(R.id.leftRoller)).setPercent(-95);
        ((RollerView) findCachedView(R.id.rightRoller)).setPercent(95);
        ((CalibView) findCachedView(R.id.leftCalib)).setPosition(50, 50);
        ((CalibView) findCachedView(R.id.rightCalib)).setPosition(-50, -50);
    }
}
