/*
 * Base formatter whose overloads that take an extra argument ignore it and delegate to
 * format(float), so a subclass that implements only format serves every entry point.
 */
package chart.format;

import chart.component.ChartComponent;
import chart.data.Entry;
import chart.data.ValueEntry;

public abstract class ValueFormatter {
    public String formatWithContext(float value, ChartComponent component) {
        return this.format(value);
    }

    public String formatWithAxis(float value, ValueEntry axis) {
        return this.format(value);
    }

    /**
     * Reads the value from the entry; a null axis throws NullPointerException.
     */
    public String formatAxisValue(ValueEntry axis) {
        return format(axis.getValue());
    }

    public abstract String format(float value);

    public String formatFromProvider(Entry listener) {
        return format(listener.getValue());
    }
}
