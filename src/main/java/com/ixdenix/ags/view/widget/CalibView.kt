/*
 * Draws a calibration target: a dashed square outline with solid centre axes, a fixed dot at the
 * centre, and a moving dot whose offset comes from setPosition. Dashed guide lines join the moving
 * dot to the axes, and a label shows its coordinates. setType chooses the success, failure or
 * normal colour and rebuilds every paint before redrawing. onMeasure sizes both dots from the
 * measured width, and onDraw recomputes the square from the current width and height on every
 * pass.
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
import android.view.View
import app.ids.LayoutResourceIds
import kotlin.math.roundToInt

class CalibView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * These radii are only initial values; onMeasure overwrites both from the measured width,
     * keeping the big dot 1.5 times the small one.
     */
    private var dotRadius = 20f
    private var bigDotRadius = dotRadius * 1.5f
    private val outlineStrokeWidth = 2f
    private val barStrokeWidth = 4f
    private val gridStrokeWidth = 2f
    private val crossStrokeWidth = 2f * 1.5f
    private val barPaint = Paint()
    private val centerPaint = Paint()
    private val bigDotPaint = Paint()
    private val outlinePaint = Paint()
    private val movingDotPaint = Paint()
    private val movingBigDotPaint = Paint()
    private val crosshairPaint = Paint()
    private val textPaint = Paint()
    /**
     * Stored as the enum's Int code and read only through mColor.
     */
    private var type: Int = Type.TYPE_NORMAL.value
    private val successColor = Color.GREEN
    private val failedColor = Color.RED
    /**
     * Reloaded from resources every time initPaints runs, so the normal type always paints with
     * the resource colour.
     */
    private var normalColor = Color.RED
    private val whiteColor = Color.WHITE
    /**
     * The side of the drawn square, recomputed in onDraw as the shorter of width and height.
     */
    private var size = 0f
    private val horizontalBarRect: RectF = RectF()
    private val verticalBarRect: RectF = RectF()
    private val outlineRect: RectF = RectF()
    /**
     * Offsets from the centre as fractions of the half side, with positive x to the right and
     * positive y upward. setPosition stores px / 100, so inputs from -100 to 100 keep the dot
     * inside the square.
     */
    private var positionX = 0.5f
    private var positionY = 0.5f
    private val path = Path()

    init {
        initPaints(context)
    }

    /**
     * This is the only place paint colours are read from mColor; it runs at construction
     * and again whenever the type changes.
     */
    private fun initPaints(context: Context) {
        // Loaded before any paint reads mColor, so the normal type picks up the resource colour.
        normalColor = context.resources.getColor(LayoutResourceIds.normalColor, null)
        outlinePaint.apply {
            strokeWidth = outlineStrokeWidth
            color = mColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)
        }

        textPaint.apply {
            color = mColor
            style = Paint.Style.FILL
            textSize = 24f
        }

        barPaint.apply {
            strokeWidth = barStrokeWidth
            color = mColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        centerPaint.apply {
            style = Paint.Style.FILL
            color = mColor
            isAntiAlias = true
        }

        bigDotPaint.apply {
            style = Paint.Style.FILL
            color = whiteColor
            isAntiAlias = true
        }

        movingDotPaint.apply {
            color = mColor
            style = Paint.Style.FILL
            strokeWidth = gridStrokeWidth
            isAntiAlias = true
        }

        movingBigDotPaint.apply {
            color = whiteColor
            style = Paint.Style.FILL
            strokeWidth = crossStrokeWidth
            isAntiAlias = true
        }

        crosshairPaint.apply {
            color = mColor
            isAntiAlias = true
            strokeWidth = 5f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)
        }
    }

    /**
     * The colour for the current type. Any code other than the three enum values falls back to
     * normalColor.
     */
    private val mColor: Int
        get() = when (type) {
            Type.TYPE_FAILED.value -> failedColor
            Type.TYPE_SUCCESS.value -> successColor
            Type.TYPE_NORMAL.value -> normalColor
            else -> normalColor
        }

    /**
     * Takes integer percentages; for example, setPosition(50, -30) gives positionX 0.5 and
     * positionY -0.3. invalidate then schedules a redraw.
     */
    fun setPosition(px: Int, py: Int) {
        positionX = px / 100f
        positionY = py / 100f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Using the shorter side lets the square fit in both dimensions.
        size = if (width > height) height.toFloat() else width.toFloat()

        canvas.save()
        // Centres the square horizontally only. When the view is taller than it is wide, the
        // square sits at the top.
        canvas.translate((width - size) / 2, 0f)

        outlineRect.set(0f, 0f, size, size)
        path.reset()
        path.addRect(outlineRect, Path.Direction.CW)
        canvas.drawPath(path, outlinePaint)

        val centerX = size / 2
        val centerY = size / 2

        // The axes are filled rectangles barStrokeWidth thick, centred on the middle lines and
        // spanning the whole square.
        horizontalBarRect.set(
            0f,
            centerY - barStrokeWidth / 2,
            size,
            centerY + barStrokeWidth / 2
        )
        canvas.drawRect(horizontalBarRect, barPaint)

        verticalBarRect.set(
            centerX - barStrokeWidth / 2,
            0f,
            centerX + barStrokeWidth / 2,
            size
        )
        canvas.drawRect(verticalBarRect, barPaint)

        // Y is subtracted because canvas y grows downward. With size 400 (centre 200) and position
        // 0.5, -0.3, the dot lands at x 300, y 200 + 60 = 260.
        val shortX = centerX + positionX * centerX
        val shortY = centerY - positionY * centerY

        // Builds two dashed segments: a horizontal one from the vertical axis to the dot, then a
        // vertical one from the dot to the horizontal axis.
        path.reset()
        path.moveTo(centerX, shortY)
        path.lineTo(shortX, shortY)
        path.moveTo(shortX, shortY)
        path.lineTo(shortX, centerY)

        canvas.drawPath(path, crosshairPaint)
        // The white larger circle is drawn first and the coloured smaller one over it, leaving a
        // white ring half a dot radius wide. The moving dot uses the same layering.
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), bigDotRadius, bigDotPaint)
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), dotRadius, centerPaint)

        canvas.drawCircle(shortX, shortY, bigDotRadius, movingBigDotPaint)
        canvas.drawCircle(shortX, shortY, dotRadius, movingDotPaint)
        // The label undoes setPosition's scaling, so it shows the integers that were passed in. It
        // starts one big radius right of the dot centre, with its baseline at the dot's y.
        canvas.drawText(
            "${(positionX * 100).roundToInt()},${(positionY * 100).roundToInt()}",
            shortX + bigDotRadius,
            shortY,
            textPaint
        )

        // Pairs with the save before the translate, so the offset does not carry past this draw.
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The radii follow measuredWidth, not the square side. A view 320 px wide gives a dot
        // radius of 10 and a big radius of 15.
        dotRadius = measuredWidth / 32f
        bigDotRadius = dotRadius * 1.5f
    }

    /**
     * Every paint is rebuilt because each one captured mColor's value when initPaints last ran.
     */
    fun setType(type: Type) {
        this.type = type.value
        initPaints(context)
        invalidate()
    }

    enum class Type(val value: Int) {
        TYPE_SUCCESS(0),
        TYPE_FAILED(1),
        TYPE_NORMAL(2),
    }

}
