// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): a line through entries, with optional circles and value labels.
package com.github.mikephil.charting.data;

import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Only straight segments are drawn, whatever the mode. */
public class LineDataSet implements ILineDataSet {
    public enum Mode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
    }

    private final List<Entry> entries;
    private final String label;
    private Mode mode = Mode.LINEAR;
    private int color = 0xFF8CEAFF;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private float circleRadius = 4f;
    private int circleColor = 0xFF8CEAFF;
    private int circleHoleColor = 0xFFFFFFFF;
    private boolean drawValues = true;
    private float valueTextSize = 10f;
    private int highLightColor = 0xFFBBBBBB;
    private float highlightLineWidth = 0.5f;
    private boolean highlightEnabled = true;

    /**
     * Keeps the list as given, null included; the library swaps null for an empty list and
     * computes the entries' bounds here.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() { return label; }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public void setColor(int color) { this.color = color; }
    /**
     * Stored as given; the library caps the width at 10 and converts it from dp to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    /**
     * Stored as given; the library converts the radius from dp to pixels and ignores values below
     * 1.
     */
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleHoleColor(int color) { circleHoleColor = color; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setHighlightLineWidth(float width) { highlightLineWidth = width; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }

    @Override public List<Entry> getEntries() { return entries; }
    @Override public int getColor() { return color; }
    @Override public float getLineWidth() { return lineWidth; }
    @Override public boolean isDrawCirclesEnabled() { return drawCircles; }
    @Override public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    @Override public float getCircleRadius() { return circleRadius; }
    @Override public int getCircleColor() { return circleColor; }
    @Override public int getCircleHoleColor() { return circleHoleColor; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    @Override public float getValueTextSize() { return valueTextSize; }
    @Override public int getHighLightColor() { return highLightColor; }
    @Override public float getHighlightLineWidth() { return highlightLineWidth; }
    @Override public boolean isHighlightEnabled() { return highlightEnabled; }
}
