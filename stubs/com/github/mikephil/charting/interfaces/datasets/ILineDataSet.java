// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): what the chart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import java.util.List;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();

    float getCircleRadius();

    int getCircleColor();

    int getCircleHoleColor();

    boolean isDrawValuesEnabled();

    float getValueTextSize();

    int getHighLightColor();

    float getHighlightLineWidth();

    boolean isHighlightEnabled();
}
