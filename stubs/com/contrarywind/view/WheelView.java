// Stand-in for Android-PickerView's WheelView (com.contrarywind.view, not on Maven Central): one scrolling wheel of values.
package com.contrarywind.view;

import android.content.Context;
import android.widget.NumberPicker;

/** A platform NumberPicker; the pickers fill it with a range or with display texts. */
public class WheelView extends NumberPicker {
    public enum DividerType {
        FILL, WRAP
    }

    public WheelView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /** Shows min..max (each value through the formatter, if any) and selects value. */
    public void setRange(int min, int max, int value) {
        setDisplayedValues(null);
        setMinValue(min);
        setMaxValue(Math.max(min, max));
        setValue(Math.max(min, Math.min(value, max)));
    }

    /** Shows the texts, one a row, and selects index. */
    public void setItems(String[] texts, int index) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, texts.length - 1));
        setDisplayedValues(texts.length == 0 ? new String[]{""} : texts);
        setValue(Math.max(0, Math.min(index, texts.length - 1)));
    }
}
