package com.ixdenix.ags.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import rtsp.SliderView;

import app.ids.LayoutIds;
import app.ids.ViewIds;

public class NumberTuner5 extends SliderView {
    public NumberTuner5(Context context, AttributeSet attributeSet) {
        // Mirrors NumberTuner1 with layout numberTuner5; the value, slider and title ids must
        // exist in this layout.
        super(context, attributeSet, LayoutIds.numberTuner5, ViewIds.tunerValue, ViewIds.tunerSlider, 0, ViewIds.tunerTitle);
    }
}
