/*
 * A line data set over Entry that also supplies integer x and y offsets.
 */
package app.chart;

import chart.data.Entry;

public interface MarkerDataSet extends LineDataSet<Entry> {

    int getOffsetX();

    int getOffsetY();
}
