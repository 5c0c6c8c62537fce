/*
 * Draws two gauges of four concentric ring segments, each with a label ending in "m". The primary
 * gauge spans 60 to 120 degrees, below center, and the secondary spans 240 to 300, above it.
 * setValues stores a level and value per side and requests a redraw. onLayout sizes the rings and
 * paints from the view bounds. onDraw colors each side from its stored state.
 */
package com.ixdenix.ags.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {
    private Paint arcPaint;
    /**
     * Square bounds of the rings, set in onLayout with half-sizes of 1 to 4 fifths of radius from
     * center to outer; all are zero-sized until the first layout.
     */
    private final RectF centerRect;
    private final RectF innerRect;
    private final RectF middleRect;
    private final RectF outerRect;
    /**
     * A level that is not positive hides that side, and level 2 forces red. Otherwise the value
     * picks the colors and the label.
     */
    private int primaryLevel;
    private float primaryValue;
    private float radius;
    private int secondaryLevel;
    private float secondaryValue;
    private Paint textPaint;

    public RadarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.outerRect = new RectF();
        this.middleRect = new RectF();
        this.innerRect = new RectF();
        this.centerRect = new RectF();
        this.radius = 30.0f;
        this.secondaryValue = 18.0f;
        this.primaryValue = 18.0f;
        // Both levels start at 0, so nothing is drawn until setValues supplies a positive level.
        this.secondaryLevel = 0;
        this.primaryLevel = 0;
        initPaints();
    }

    /**
     * Values under 2 keep one decimal and others round to a whole number: 1.46 gives "1.5" and
     * 17.6 gives "18". Negatives also take the one-decimal form, and the separator follows the
     * default locale.
     */
    private String formatValue(Float f) {
        return f.floatValue() < 2.0f ? String.format("%.1f", f) : String.format("%d", Integer.valueOf(Math.round(f.floatValue())));
    }

    /**
     * Arcs are stroked outlines, not filled wedges. Stroke width and text size are set later by
     * onLayout, scaled to the radius.
     */
    private void initPaints() {
        Paint arc = new Paint();
        this.arcPaint = arc;
        arc.setAntiAlias(true);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        Paint text = new Paint();
        this.textPaint = text;
        text.setColor(-1);
        this.textPaint.setAntiAlias(true);
    }

    public void setValues(int secondaryLevel, float secondaryValue, int primaryLevel, float primaryValue) {
        // Redraws only when an input differs, so identical repeated updates skip invalidate. A NaN
        // value compares unequal to itself, so it always redraws.
        if (secondaryLevel != this.secondaryLevel || secondaryValue != this.secondaryValue || primaryLevel != this.primaryLevel || primaryValue != this.primaryValue) {
            this.secondaryValue = secondaryValue;
            this.secondaryLevel = secondaryLevel;
            this.primaryValue = primaryValue;
            this.primaryLevel = primaryLevel;
            invalidate();
        }
    }

    // Level 2 is drawn red; otherwise values above 16 are green, above 12 yellow, else red.
    @Override
    protected void onDraw(Canvas canvas) {
        RectF rectF;
        Paint paint;
        super.onDraw(canvas);
        float measuredWidth = getMeasuredWidth() / 2.0f;
        float measuredHeight = getMeasuredHeight() / 2.0f;
        int level = this.primaryLevel;
        // Tracing the paint changes: level 2 draws all four rings red, and a value above 16 draws
        // all green. Above 12 draws outer and middle yellow and inner and center green. Otherwise
        // outer and middle are red and inner and center yellow. The center ring reuses the inner
        // ring's color.
        if (level > 0) {
            if (level == 2) {
                this.arcPaint.setColor(-65536);
                canvas.drawArc(this.outerRect, 60.0f, 60.0f, false, this.arcPaint);
                canvas.drawArc(this.middleRect, 60.0f, 60.0f, false, this.arcPaint);
                rectF = this.innerRect;
                paint = this.arcPaint;
            } else {
                float value = this.primaryValue;
                if (value > 16.0f) {
                    this.arcPaint.setColor(-16711936);
                    canvas.drawArc(this.outerRect, 60.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 60.0f, 60.0f, false, this.arcPaint);
                    rectF = this.innerRect;
                    paint = this.arcPaint;
                } else if (value > 12.0f) {
                    this.arcPaint.setColor(-256);
                    canvas.drawArc(this.outerRect, 60.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 60.0f, 60.0f, false, this.arcPaint);
                    this.arcPaint.setColor(-16711936);
                    rectF = this.innerRect;
                    paint = this.arcPaint;
                } else {
                    this.arcPaint.setColor(-65536);
                    canvas.drawArc(this.outerRect, 60.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 60.0f, 60.0f, false, this.arcPaint);
                    this.arcPaint.setColor(-256);
                    rectF = this.innerRect;
                    paint = this.arcPaint;
                }
            }
            canvas.drawArc(rectF, 60.0f, 60.0f, false, paint);
            canvas.drawArc(this.centerRect, 60.0f, 60.0f, false, this.arcPaint);
            // The label is centered horizontally, with its baseline three fifths of radius below
            // center: 30 pixels for radius 50.
            String label = formatValue(Float.valueOf(this.primaryValue)) + "m";
            canvas.drawText(label, measuredWidth - (this.textPaint.measureText(label) / 2.0f), measuredHeight + ((this.radius * 3.0f) / 5.0f), this.textPaint);
        }
        int secondLevel = this.secondaryLevel;
        // Applies the same color rule as the primary side, on the upper arc.
        if (secondLevel > 0) {
            RectF secondaryRect;
            Paint secondaryPaint;
            if (secondLevel == 2) {
                this.arcPaint.setColor(-65536);
                canvas.drawArc(this.outerRect, 240.0f, 60.0f, false, this.arcPaint);
                canvas.drawArc(this.middleRect, 240.0f, 60.0f, false, this.arcPaint);
                secondaryRect = this.innerRect;
                secondaryPaint = this.arcPaint;
            } else {
                float secondValue = this.secondaryValue;
                if (secondValue > 16.0f) {
                    this.arcPaint.setColor(-16711936);
                    canvas.drawArc(this.outerRect, 240.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 240.0f, 60.0f, false, this.arcPaint);
                    secondaryRect = this.innerRect;
                    secondaryPaint = this.arcPaint;
                } else if (secondValue > 12.0f) {
                    this.arcPaint.setColor(-256);
                    canvas.drawArc(this.outerRect, 240.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 240.0f, 60.0f, false, this.arcPaint);
                    this.arcPaint.setColor(-16711936);
                    secondaryRect = this.innerRect;
                    secondaryPaint = this.arcPaint;
                } else {
                    this.arcPaint.setColor(-65536);
                    canvas.drawArc(this.outerRect, 240.0f, 60.0f, false, this.arcPaint);
                    canvas.drawArc(this.middleRect, 240.0f, 60.0f, false, this.arcPaint);
                    this.arcPaint.setColor(-256);
                    secondaryRect = this.innerRect;
                    secondaryPaint = this.arcPaint;
                }
            }
            canvas.drawArc(secondaryRect, 240.0f, 60.0f, false, secondaryPaint);
            canvas.drawArc(this.centerRect, 240.0f, 60.0f, false, this.arcPaint);
            // The baseline is two fifths of radius above center, 20 pixels for radius 50, keeping
            // this label clear of the primary one.
            String secondaryLabel = formatValue(Float.valueOf(this.secondaryValue)) + "m";
            canvas.drawText(secondaryLabel, measuredWidth - (this.textPaint.measureText(secondaryLabel) / 2.0f), measuredHeight - ((this.radius * 2.0f) / 5.0f), this.textPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Radius is half the smaller side, so every ring fits: 200 by 100 gives 50.
        if (width > height) {
            this.radius = height / 2.0f;
        } else {
            this.radius = width / 2.0f;
        }
        // With radius 50 the unit is 10, so the outer square spans 10 to 90 vertically around
        // center 50.
        float unit = this.radius / 5.0f;
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        RectF outer = this.outerRect;
        float outerSize = 4.0f * unit;
        outer.left = centerX - outerSize;
        outer.top = centerY - outerSize;
        outer.right = centerX + outerSize;
        outer.bottom = outerSize + centerY;
        RectF middle = this.middleRect;
        float middleSize = 3.0f * unit;
        middle.left = centerX - middleSize;
        middle.top = centerY - middleSize;
        middle.right = centerX + middleSize;
        middle.bottom = middleSize + centerY;
        RectF inner = this.innerRect;
        float innerSize = 2.0f * unit;
        inner.left = centerX - innerSize;
        inner.top = centerY - innerSize;
        inner.right = centerX + innerSize;
        inner.bottom = innerSize + centerY;
        RectF center = this.centerRect;
        center.left = centerX - unit;
        center.top = centerY - unit;
        center.right = centerX + unit;
        center.bottom = centerY + unit;
        // Stroke width radius/10 is half the ring spacing, so for radius 50 the 5-pixel bands
        // leave 5-pixel gaps. The text size is 10.
        this.arcPaint.setStrokeWidth(this.radius / 10.0f);
        this.textPaint.setTextSize(this.radius / 5.0f);
    }
}
