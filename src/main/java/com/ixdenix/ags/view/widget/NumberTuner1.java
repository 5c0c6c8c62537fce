/*
 * Slider widget that gives the base class the numberTuner1 layout and the ids of its value, slider
 * and title views.
 */
package com.ixdenix.ags.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import rtsp.SliderView;

import com.ixdenix.ags.R;

public class NumberTuner1 extends SliderView {
    public NumberTuner1(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.layout.numberTuner1, R.id.tunerValue, R.id.tunerSlider, 0, R.id.tunerTitle);
    }
}
