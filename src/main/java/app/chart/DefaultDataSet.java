package app.chart;

import chart.data.PointEntry;

/**
 * Binds the base data set contract to PointEntry without adding any members.
 */
public interface DefaultDataSet extends DataSetBase<PointEntry> {
}
