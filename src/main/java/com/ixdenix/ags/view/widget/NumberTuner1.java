package com.ixdenix.ags.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import rtsp.SliderView;

import app.ids.LayoutIds;
import app.ids.ViewIds;

public class NumberTuner1 extends SliderView {
    public NumberTuner1(Context context, AttributeSet attributeSet) {
        // Same value, slider and title ids as NumberTuner5; only the layout id differs, so this
        // layout must contain all three.
        super(context, attributeSet, LayoutIds.numberTuner1, ViewIds.tunerValue, ViewIds.tunerSlider, 0, ViewIds.tunerTitle);
    }
}
