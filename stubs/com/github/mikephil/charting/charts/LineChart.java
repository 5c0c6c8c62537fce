// Stand-in for MPAndroidChart (com.github.mikephil.charting, not on Maven Central): a view that draws line data sets on x/y axes.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws every data set as straight segments over the data's bounds, with grid lines, axis labels,
 * circles, value labels, the description, a legend and one highlighted value. Touch, drag and
 * zoom settings are kept but the view does not pan or zoom; animations draw at once.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private String noDataText = "No chart data available.";
    private boolean highlightPerTapEnabled = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground;
    private Entry highlighted;
    private int highlightedSet = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public void setNoDataText(String text) { noDataText = text; }
    public boolean isHighlightPerTapEnabled() { return highlightPerTapEnabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTapEnabled = enabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleXEnabled = enabled; scaleYEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Marks the entry of the data set at (x, y); the nearest one when none is exactly there. */
    public void highlightValue(float x, float y, int dataSetIndex) {
        highlighted = null;
        highlightedSet = dataSetIndex;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount()) {
            float best = Float.MAX_VALUE;
            for (Entry e : data.getDataSets().get(dataSetIndex).getEntries()) {
                float d = Math.abs(e.getX() - x) + Math.abs(e.getY() - y);
                if (d < best) {
                    best = d;
                    highlighted = e;
                }
            }
        }
        invalidate();
    }

    /** The highlighted entry, or null. */
    public Entry getHighlighted() {
        // This stub returns the entry itself, whereas MPAndroidChart's getHighlighted returns an
        // array of Highlight objects.
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = 10 * density;
        paint.setTextSize(text);
        if (data == null || data.getDataSetCount() == 0 || count() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        // Only the left axis's minimum is read here, and it bounds every data set; in
        // MPAndroidChart each data set is scaled against the axis it depends on (left by default),
        // and the right axis keeps its own range.
        if (axisLeft.getAxisMinimum() != null) minY = axisLeft.getAxisMinimum();
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;

        float left = axisLeft.isEnabled() ? 4 * text : text;
        float right = getWidth() - (axisRight.isEnabled() ? 4 * text : text);
        float top = text * 1.5f;
        float bottom = getHeight() - text * (legend.isEnabled() ? 4 : 2.5f);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        paint.setStrokeWidth(density / 2);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 5; i++) {
            float value = minY + (maxY - minY) * i / 5;
            float py = bottom - (bottom - top) * i / 5;
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, py, right, py, paint);
            }
            if (axisLeft.isEnabled()) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(axisLeft.label(value), left - density * 4, py + text / 3, paint);
            }
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float step = Math.max(xAxis.getGranularity(), (maxX - minX) / 6);
        if (xAxis.getGranularity() > 0) step = (float) Math.ceil(step / xAxis.getGranularity()) * xAxis.getGranularity();
        for (float value = minX; value <= maxX + step / 1000; value += step) {
            float px = left + (right - left) * (value - minX) / (maxX - minX);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            if (xAxis.isEnabled()) {
                paint.setColor(Color.DKGRAY);
                float py = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + text * 1.2f : top - text / 3;
                canvas.drawText(xAxis.label(value), px, py, paint);
            }
        }

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            float lastX = 0, lastY = 0;
            boolean first = true;
            for (Entry e : set.getEntries()) {
                float px = left + (right - left) * (e.getX() - minX) / (maxX - minX);
                float py = bottom - (bottom - top) * (e.getY() - minY) / (maxY - minY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth() * density);
                if (!first) canvas.drawLine(lastX, lastY, px, py, paint);
                paint.setStyle(Paint.Style.FILL);
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px, py, set.getCircleRadius() * density, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(px, py, set.getCircleRadius() * density / 2, paint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(set.getValueTextSize() * density);
                    // Value labels go through the left axis's label formatter here; MPAndroidChart
                    // formats them with the data set's own value formatter, so there an axis
                    // formatter such as IndexAxisValueFormatter does not change them.
                    canvas.drawText(axisLeft.label(e.getY()), px, py - set.getCircleRadius() * density - density * 2, paint);
                    paint.setTextSize(text);
                }
                if (e == highlighted && s == highlightedSet && set.isHighlightEnabled()) {
                    paint.setColor(set.getHighLightColor());
                    paint.setStrokeWidth(set.getHighlightLineWidth() * density);
                    canvas.drawLine(px, top, px, bottom, paint);
                    canvas.drawLine(left, py, right, py, paint);
                }
                lastX = px;
                lastY = py;
                first = false;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (description != null && description.isEnabled() && description.getText() != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, getHeight() - text / 2, paint);
        }
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            for (ILineDataSet set : data.getDataSets()) {
                String label = set instanceof com.github.mikephil.charting.data.LineDataSet
                        ? ((com.github.mikephil.charting.data.LineDataSet) set).getLabel() : "";
                paint.setColor(set.getColor());
                canvas.drawRect(x, getHeight() - text * 1.4f, x + text, getHeight() - text * 0.6f, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label == null ? "" : label, x + text * 1.3f, getHeight() - text * 0.6f, paint);
                x += text * 2 + paint.measureText(label == null ? "" : label);
            }
        }
    }

    private int count() {
        int n = 0;
        for (ILineDataSet set : data.getDataSets()) n += set.getEntries().size();
        return n;
    }
}
