// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): labels axis value i with the i-th text.
package com.github.mikephil.charting.formatter;

/** Values off the list (or not whole) get an empty label. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private String[] values = new String[0];

    public void setValues(String[] values) {
        this.values = values != null ? values : new String[0];
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.length && index == value ? values[index] : "";
    }
}
