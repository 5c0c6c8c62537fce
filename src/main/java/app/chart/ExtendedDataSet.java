package app.chart;

import chart.data.Entry;

/**
 * Adds a single value alpha query to the base contract, keeping T generic.
 */
public interface ExtendedDataSet<T extends Entry> extends DataSetBase<T> {

    int getValueAlpha();
}
