/*
 * Declares the bar-specific settings a renderer can query on top of BarDataSet, with entries fixed
 * to Entry: shadow and highlight fill, stack size and per-position stack colors, bar and group
 * spacing, bar width, dash effect and corner rounding.
 */
package app.chart;

import android.graphics.DashPathEffect;

import chart.data.ChartDataSet;
import chart.data.Entry;
import chart.format.BoundsResolver;

public interface BarChartDataSet extends BarDataSet<Entry> {

    boolean isDrawBarShadow();

    ChartDataSet.HighlightFill getHighlightFill();

    int getStackSize();

    int getStackCount();

    int getStackColorAt(int position);

    float getBarSpace();

    float getGroupSpace();

    boolean isDrawIcons();

    DashPathEffect getBarDashEffect();

    BoundsResolver getFormatter();

    float getBarWidth();

    boolean isRoundedCorners();
}
