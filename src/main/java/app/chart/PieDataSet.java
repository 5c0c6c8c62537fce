/*
 * Pie-specific contract over PieEntry: slice color and spacing, hole drawing and color,
 * transparent circle color, maximum rotation and legend labels.
 */
package app.chart;

import chart.data.PieEntry;

public interface PieDataSet extends ExtendedDataSet<PieEntry> {

    int getSliceColor();

    int getHoleColor();

    int getMaxRotation();

    boolean isDrawHole();

    int getTransparentCircleColor();

    String[] getLegendLabels();

    float getSliceSpacing();
}
