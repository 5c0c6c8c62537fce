/*
 * Draws a vertical level bar: the lower part of the view is filled to a clamped fraction of its
 * height, and an outline of the whole view is drawn on top each frame.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class VerticalBar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val paint = Paint()
    /**
     * Fraction of the height to fill, kept within 0..1 by setPercent; it starts at 0.6.
     */
    private var percent = 0.6f
    private var fillColor = Color.GREEN
    private var strokeColor = Color.BLACK
    private var highlighted = false

    init {
        initPaint(context)
    }
        private fun initPaint(context: Context) {
        paint.isAntiAlias = true
        paint.strokeWidth = 3.0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = getWidth()
        val height = getHeight()

        paint.style = Paint.Style.FILL
        paint.color = fillColor
        // The fill rises from the bottom: a height of 200 with percent 0.6 gives top = 80, so rows
        // 80 to 200 are filled.
        val top = height * (1 - percent)
        canvas.drawRect(0f, top, width.toFloat(), height.toFloat(), paint)

        // The same Paint serves both rectangles, so style and colour are set again before each
        // draw.
        paint.style = Paint.Style.STROKE
        paint.color = if (highlighted) strokeColor else Color.BLACK
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /**
     * Values above 1 become 1 and values below 0 become 0; a redraw is requested only when the
     * clamped value differs from the stored one.
     */
    fun setPercent(v: Float) {
        val percent = if (v > 1.0f)
            1.0f else if (v < 0f)
            0f else v
        if (this.percent != percent) {
            this.percent = percent
            invalidate()
        }
    }
}
