/*
 * Adds line rendering queries for highlight dash, circles, fill and circle radius to the extended
 * contract; the bar and marker data sets both extend it.
 */
package app.chart;

import android.graphics.DashPathEffect;

import chart.data.Entry;

public interface LineDataSet<T extends Entry> extends ExtendedDataSet<T> {

    DashPathEffect getHighlightDashEffect();

    boolean isDrawCircles();

    boolean isDrawFilled();

    float getCircleRadius();
}
