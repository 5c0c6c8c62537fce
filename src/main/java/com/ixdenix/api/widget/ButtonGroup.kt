/*
 * Draws a segmented control of titled options in equal widths side by side, highlighting the
 * option whose id matches selectedId. Every touch goes to a GestureDetector, whose single-tap
 * callback maps the x position to a segment, updates the selection, notifies the listener and
 * redraws. updateMetrics, run on layout, fills in segmentWidth and the text baseline that onDraw
 * and tap handling both read; setItems replaces the options and recomputes metrics only once a
 * layout has happened.
 */
package com.ixdenix.api.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.ids2.Styleable

class ButtonGroup(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    /**
     * Receives the id of a newly chosen option when a tap changes the selection; setChoice never
     * calls it.
     */
    interface OnSelectListener {
        fun onSelect(view: ButtonGroup, tag: Int)
    }

    private lateinit var detector: GestureDetector
    private var ids: IntArray? = intArrayOf(1, 2, 3)
    private var titles: Array<String>? = arrayOf("P1", "P2", "P3")
    private val segmentPaint = Paint()
    private val textPaint = Paint()
    private val bounds = RectF()
    private var segmentWidth = -1f
    private var textBaseline = 0f
    private var textColor = Color.BLACK
    private var selectedTextColor = Color.WHITE
    private var borderColor = Color.BLACK
    private var segmentColor = Color.TRANSPARENT
    private var textSize = 40f
    /**
     * Starts as the first default id, so ids must be declared above it.
     */
    private var selectedId = ids!![0]
    private var selectListener: OnSelectListener? = null

    init {
        if (attrs != null) {
            val typedArray = ctx.obtainStyledAttributes(attrs, Styleable.ButtonGroup, 0, 0)
            selectedTextColor = typedArray.getColor(Styleable.ButtonGroup_selectedTextColor, Color.WHITE)
            borderColor = typedArray.getColor(Styleable.ButtonGroup_borderColor, Color.BLACK)
            segmentColor = typedArray.getColor(Styleable.ButtonGroup_segmentColor, Color.TRANSPARENT)
            textColor = typedArray.getColor(Styleable.ButtonGroup_textColor, Color.BLACK)
            textSize = typedArray.getDimension(Styleable.ButtonGroup_textSize, 30f)
            typedArray.recycle()
        }
        segmentPaint.isAntiAlias = true
        segmentPaint.strokeWidth = 3f
        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = textSize
        detector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                selectAt(e.x, e.y)
                return super.onSingleTapUp(e)
            }
        })
    }

    private fun selectAt(x: Float, y: Float) {
        val ids = ids ?: return
        // Segments are segmentWidth wide, so with width 300 and three ids, x 150 gives index 1.
        val index = (x / segmentWidth).toInt()
        if (index in ids.indices) {
            val current = selectedId
            selectedId = ids[index]
            if (current != selectedId) {
                selectListener?.onSelect(this, selectedId)
                invalidate()
            }
        }
    }

    /**
     * Sets the selection without notifying the listener or checking that the id exists; an unknown
     * id leaves no segment highlighted.
     */
    fun setChoice(id: Int) {
        selectedId = id
        invalidate()
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        selectListener = listener
    }

    fun setItems(id: Int, ids: IntArray, titles: Array<String>) {
        // Mismatched arrays are ignored, because onDraw indexes ids by the positions of titles.
        if (ids.size != titles.size) return
        this.ids = ids
        this.titles = titles
        selectedId = id
        // segmentWidth stays -1 until the first layout, so before it only the data is stored and
        // onLayout computes the metrics later.
        if (segmentWidth < 0f) return
        updateMetrics(measuredWidth)
        invalidate()
    }

    /**
     * side -1 rounds only the left corners and 1 only the right: the rounded rectangle is drawn
     * first, then a square rectangle one radius wide covers the corners on the other side; 0 draws
     * a plain rectangle, all inset 1 px horizontally.
     */
    private fun drawSegment(canvas: Canvas, rect: RectF, radius: Float, side: Int) {
        if (side == 0) {
            canvas.drawRect(rect.left + 1, rect.top, rect.right - 1, rect.bottom, segmentPaint)
        } else {
            canvas.drawRoundRect(rect.left + 1, rect.top, rect.right - 1, rect.bottom, radius, radius, segmentPaint)
            canvas.drawRect(if (side < 0) rect.right - radius - 1 else rect.left + 1, rect.top, if (side < 0) rect.right - 1 else rect.left + radius + 1, rect.bottom, segmentPaint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val titles = titles ?: return
        val ids = ids ?: return
        val radius = height / 3f
        // 整体边界嵌边框
        if (segmentColor == Color.TRANSPARENT) {
            // Without a segment color the whole control gets a rounded outline, inset 2 px so the
            // 3 px stroke stays inside the view; the style returns to FILL afterwards for the
            // segments.
            bounds[0f, 0f, width.toFloat()] = height.toFloat()
            bounds.inset(2f, 2f)
            segmentPaint.style = Paint.Style.STROKE
            segmentPaint.color = borderColor
            canvas.drawRoundRect(bounds, radius, radius, segmentPaint)
            segmentPaint.style = Paint.Style.FILL
        }
        // 每个选项绘图
        bounds[0f, 0f, width.toFloat()] = height.toFloat()
        for (idx in titles.indices) {
            val string = titles[idx]
            bounds.right = bounds.left + segmentWidth
            textPaint.color = textColor
            // First segment rounds left, last rounds right; a single option only rounds left.
            val side = if (idx == 0) -1 else if (idx == ids.size - 1 ) 1 else 0
            if (ids[idx] == selectedId) {
                // 当前选项要绘制边框
                segmentPaint.color = borderColor
                drawSegment(canvas, bounds, radius, side)
                textPaint.color = selectedTextColor
            } else if (segmentColor != Color.TRANSPARENT) {
                // 有指定颜色不绘制分割线
                segmentPaint.color = segmentColor
                drawSegment(canvas, bounds, radius, side)
            } else if (side != 1) {
                // 绘制中间分割线
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, segmentPaint)
            }
            // 绘制选项标题文字
            val x = (segmentWidth - textPaint.measureText(string)) / 2
            canvas.drawText(string, x + bounds.left, bounds.top + textBaseline, textPaint)
            bounds.left = bounds.right
        }
    }

    private fun updateMetrics(width: Int) {
        val ids = ids ?: return
        segmentWidth = width / ids.size.toFloat()
        val metrics = textPaint.fontMetrics
        // Centres the text vertically; e.g. height 90, descent 10, top -40 and bottom 12 give 45 -
        // 10 + 26 = 61. It reads height, which is already set when onLayout calls this.
        textBaseline = height / 2 - metrics.descent + (metrics.bottom - metrics.top) / 2
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateMetrics(right - left)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true keeps the view receiving the rest of each gesture, so the detector sees
        // the finger lift and can report the tap.
        detector.onTouchEvent(event)
        return true
    }
}
