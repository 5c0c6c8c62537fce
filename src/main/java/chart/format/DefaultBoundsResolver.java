/*
 * Derives one float bound from the bar data set's max and scale, the line data's y extremes and
 * the chart's y limits, returning zero, the chart minimum or the chart maximum.
 */
package chart.format;

import app.chart.BarChartDataSet;
import chart.data.LineData;
import chart.provider.LineDataProvider;

public class DefaultBoundsResolver implements BoundsResolver {

    @Override
    public float resolveBound(BarChartDataSet dataSet, LineDataProvider data) {
        float min;
        float chartMaxY = data.getYChartMax();
        float chartMinY = data.getYChartMin();
        LineData lineData = data.getLineData();
        // a data set reaching both above and below zero resolves to zero
        boolean checkBounds = dataSet.getYMax() > 0.0F && dataSet.getScale() < 0.0F;
        if (!checkBounds) {
            if (lineData.getYMax() > 0.0F) {
                chartMaxY = 0;
            }
            if (lineData.getYMin() < 0.0F) {
                min = 0.0F;
            } else {
                min = chartMinY;
            }
            // Written as a negation, so a NaN scale also takes this branch. Example: data set max
            // 0, scale -1 and line max 5 skip the check above; chartMaxY was set to 0, so the
            // result is 0.
            if (!(dataSet.getScale() >= 0.0F)) {
                min = chartMaxY;
            }
        } else {
            min = 0.0F;
        }
        return min;
    }
}
