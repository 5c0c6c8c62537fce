/*
 * A SliderView built from the numberTuner3 layout with the same minus, plus, centre rectangle and
 * centre text ids as NumberTuner2; it adds no behaviour of its own.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.util.AttributeSet
import app.ids.LayoutIds
import app.ids.ViewIds
import rtsp.SliderView

class NumberTuner3(context: Context, attrs: AttributeSet) :
    SliderView(
        context,
        attrs,
        LayoutIds.numberTuner3,
        ViewIds.minusButton,
        ViewIds.plusButton,
        ViewIds.centerRect,
        ViewIds.centerText
    )
