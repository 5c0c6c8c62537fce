/*
 * A SliderView set up with the numberTuner2 layout and the minus, plus, centre rectangle and
 * centre text view ids; it adds no behaviour of its own.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.util.AttributeSet
import app.ids.LayoutIds
import app.ids.ViewIds
import rtsp.SliderView

class NumberTuner2(context: Context, attrs: AttributeSet) :
    SliderView(
        context,
        attrs,
        LayoutIds.numberTuner2,
        ViewIds.minusButton,
        ViewIds.plusButton,
        ViewIds.centerRect,
        ViewIds.centerText

    )
