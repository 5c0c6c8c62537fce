/*
 * Adds bar border width, highlight color, a single color, a highlight switch and an icon to the
 * line data set contract, keeping the entry type generic.
 */
package app.chart;

import android.graphics.drawable.Drawable;

import chart.data.Entry;

public interface BarDataSet<T extends Entry> extends LineDataSet<T> {

    float getBarBorderWidth();

    int getHighLightColor();

    int getColor();

    boolean isHighlightEnabled();

    Drawable getIcon();
}
