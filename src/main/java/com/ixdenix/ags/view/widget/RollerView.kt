/*
 * Draws a horizontal two-way progress bar: a dashed rounded track, a fixed marker at the centre,
 * and a fill that grows right from the centre for positive progress and left for negative
 * progress. The fill gets a semicircular cap once its end comes within one radius of the track's
 * edge. setPercent sets the progress from an integer percentage, and setType recolours both
 * paints. onMeasure derives the corner and cap radius from the height.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import app.ids.LayoutResourceIds

class RollerView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Replaced in onMeasure by half the measured height.
     */
    private var radius = height / 3f
    /**
     * The width in pixels of the fixed centre marker.
     */
    private var centerBarWidth = 10f
    private val trackPaint: Paint = Paint()
    private val fillPaint: Paint = Paint()
    private val trackRect: RectF = RectF()
    private val spareRect: RectF = RectF()
    private val centerRect: RectF = RectF()
    private val successColor = Color.GREEN
    private val failedColor = Color.RED
    /**
     * Overwritten from the resource colour in initPaints. setType does not reload it.
     */
    private var normalColor = Color.RED
    private var type: Int = Type.TYPE_NORMAL.value
    /**
     * A fraction of the half width from -1 to 1, whose sign gives the direction. It starts almost
     * fully to the left.
     */
    private var progress = -0.95f
    private val trackPath = Path()
    private val fillPath = Path()

    init {
        initPaints(context)
    }

    private fun initPaints(context: Context) {
        normalColor = ContextCompat.getColor(context, LayoutResourceIds.normalColor)
        trackPaint.apply {
            isAntiAlias = true
            strokeWidth = 6f
            color = mColor
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)
        }
        fillPaint.apply {
            style = Paint.Style.FILL
            color = mColor
            isAntiAlias = true
        }
    }

    private val mColor: Int
        get() = when (type) {
            Type.TYPE_FAILED.value -> failedColor
            Type.TYPE_SUCCESS.value -> successColor
            Type.TYPE_NORMAL.value -> normalColor
            else -> normalColor
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        trackRect.set(0f, 0f, width.toFloat(), height.toFloat())
        trackPath.reset()
        // The track is inset by one pixel on the left and right. Its corners use the same radius
        // as the fill caps, so with radius at half the height the track ends are semicircles.
        trackPath.addRoundRect(
            trackRect.left + 1,
            trackRect.top,
            trackRect.right - 1,
            trackRect.bottom, radius, radius, Path.Direction.CW
        )
        canvas.drawPath(trackPath, trackPaint)

        // A fixed marker at the zero point, spanning the full height and centred on the integer
        // middle of the view.
        centerRect.set(
            (width / 2) - centerBarWidth / 2,
            0f,
            width / 2 + centerBarWidth / 2,
            height.toFloat()
        )
        canvas.drawRect(centerRect, fillPaint)

        // Integer half width. When the width is odd, both the fill origin and the marker sit half
        // a pixel left of the true centre.
        val mWidth = width / 2
        // share of the half width taken by the rounded end
        val radiusRatio = radius / mWidth
        Log.v(
            "RollerView",
            "progress:$radiusRatio percent:$progress radius:$radius mWidth:$mWidth width:$width"
        )
        fillPath.reset()
        // For negative progress, the fill runs leftward from the centre to mWidth * (1 +
        // progress). The rectangle stops one radius short of that end, leaving room for the cap.
        if (progress < 0) {
            fillPath.addRect(
                mWidth.toFloat() * (1 + progress) + radius,
                0f,
                mWidth.toFloat(),
                height.toFloat(),
                Path.Direction.CW
            )
            // The cap is drawn only once the end lies within one radius of the left edge. For
            // example, width 400 and height 40 give mWidth 200, radius 20 and radiusRatio 0.1.
            // Progress -0.95 then puts the end at 10, the rectangle from 30 to 200, and the cap
            // oval from 10 to 50.
            if (progress <= -(1 - radiusRatio)) {
                // Starting at 90 degrees and sweeping 180 clockwise covers the left half of the
                // oval. Filled, the arc closes along its chord into a half disc that meets the
                // rectangle's left edge.
                fillPath.addArc(
                    mWidth.toFloat() * (1 + progress),
                    0f,
                    mWidth.toFloat() * (1 + progress) + 2 * radius,
                    height.toFloat(), 90f, 180f
                )
            }
        } else {
            // Positive progress mirrors the negative case, growing rightward from the centre with
            // the rectangle ending one radius before the end.
            fillPath.addRect(
                mWidth.toFloat(),
                0f,
                mWidth.toFloat() * (1 + progress) - radius,
                height.toFloat(), Path.Direction.CW
            )
            // A start of -90 with a 180 sweep gives the right half of the oval. With the example
            // sizes, progress 0.95 puts the end at 390, the rectangle from 200 to 370, and the cap
            // oval from 350 to 390.
            if (progress >= 1 - radiusRatio) {
                fillPath.addArc(
                    mWidth.toFloat() * (1 + progress) - 2 * radius,
                    0f,
                    mWidth.toFloat() * (1 + progress),
                    height.toFloat(), -90f, 180f
                )
            }

            Log.v(
                "RollerView",
                "rect left:${mWidth.toFloat()} right:${mWidth.toFloat() * (1 + progress) - radius} radius:$radius"
            )
            Log.v(
                "RollerView",
                "arc left:${mWidth.toFloat() * (1 + progress) - 2 * radius} right:${mWidth.toFloat() * (1 + progress)}"
            )
        }
        canvas.drawPath(fillPath, fillPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Half the height makes the cap oval 2 * radius wide and as tall as the view, so the cap
        // is a true semicircle.
        radius = measuredHeight / 2f
    }

    /**
     * Takes -100 to 100; for example, -95 gives -0.95.
     */
    fun setPercent(progress: Int) {
        this.progress = progress / 100f
        invalidate()
    }

    /**
     * Only recolours the existing paints; normalColor keeps the value it was given when initPaints
     * ran at construction.
     */
    fun setType(type: Type) {
        this.type = type.value
        trackPaint.color = mColor
        fillPaint.color = mColor
        invalidate()
    }

    enum class Type(val value: Int) {
        TYPE_SUCCESS(0),
        TYPE_FAILED(1),
        TYPE_NORMAL(2),
    }

}
