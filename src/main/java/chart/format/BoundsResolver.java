/*
 * Contract for computing one float bound for a bar data set from line chart data.
 */
package chart.format;

import app.chart.BarChartDataSet;
import chart.provider.LineDataProvider;

public interface BoundsResolver {
    public float resolveBound(BarChartDataSet dataSet, LineDataProvider data);
}
