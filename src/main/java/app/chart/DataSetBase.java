/*
 * Root contract for a chart data set parameterized by its entry type T, exposing value bounds,
 * entries and lookups by x value or index, styling for values and labels, colors and visibility.
 * Subinterfaces fix T to PointEntry, PieEntry or Entry, so typed members such as createEntry,
 * getEntriesForX, getEntryForIndex and getEntryIndex work with the matching type. getEntries,
 * getLastEntry and getEntryAtPosition return EntryItem whatever T is.
 */
package app.chart;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import chart.component.LabelComponent;
import chart.component.TextComponent;
import chart.data.Entry;
import chart.data.EntryData;
import chart.format.ValueFormatter;
import chart.model.EntryItem;
import chart.util.ValueFormat;

import java.util.List;

public interface DataSetBase<T extends Entry> {

    float getYMin();

    void setAxisRange(float min, float max);

    /**
     * The two factory methods differ only in the extra EntryData.Model; both build an entry of the
     * set's own type T.
     */
    T createEntry(float xVal, float yVal);

    T createEntryWithData(float xVal, float yVal, EntryData.Model model);

    float getYMax();

    boolean isSmoothing();

    TextComponent.TextStyle getTextStyle();

    List<EntryItem> getEntries();

    Typeface getValueTypeface();

    float getValueTextSize();

    ValueFormatter getHighlightStyle();

    float getXMin();

    LabelComponent.LabelStyle getLabelStyle();

    ValueFormat getValueFormatter();

    boolean isVisible();

    List<Integer> getColors();

    float getYOffset();

    List<T> getEntriesForX(float xValue);

    float getScale();

    int getCount();

    /**
     * Takes a ValueFormatter, the same type getHighlightStyle returns, so the two form a setter
     * and getter pair.
     */
    void setHighlightStyle(ValueFormatter labelStyle);

    boolean isDrawValues();

    EntryItem getLastEntry();

    int getValueColorAt(int index);

    boolean isStacked();

    int getColorForIndex(int index);

    boolean isDrawEnabled();

    int getMaxVisibleCount();

    DashPathEffect getDashPathEffect();

    T getEntryForIndex(int position);

    float getLineWidth();

    int getEntryIndex(T data);

    String getLabel();

    EntryItem getEntryAtPosition(int position);
}
