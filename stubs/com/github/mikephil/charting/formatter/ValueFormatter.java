// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): turns an axis value into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
