/*
 * Shows a selector styled as a text view: a click opens a popup list anchored to it, built from
 * the item strings and optional int values, and picking a row updates the shown text, the selected
 * index and an optional listener. setItems resets the selection to the first item, and
 * setSelection moves it without notifying. onDraw paints a small downward triangle just past the
 * right end of the text.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.format.dpToPx
import ui.PopupDefaults

class SpinnerView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs), View.OnClickListener {
    /**
     * Index into items: -1 after setItems with an empty array, 0 after any non-empty one.
     */
    private var selectedIndex: Int = 0
    private var items = arrayOf<String>()
    private var values: IntArray? = null
    private val arrowPaint = Paint()
    private val arrowPath: Path = Path()
    private var textOffset: Int = 0
    private var changeListener: OnChangeListener? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        setOnClickListener(this)
        arrowPaint.color = Color.BLACK
        arrowPaint.style = Paint.Style.FILL_AND_STROKE
        arrowPaint.isAntiAlias = true
        // Triangle 20 px wide and 10 px tall, pointing down with its tip at the bottom centre;
        // these sizes are raw pixels, not dp.
        arrowPath.moveTo(0f, 0f)
        arrowPath.lineTo(20f, 0f)
        arrowPath.lineTo(10f, 10f)
        arrowPath.close()
        textOffset = context.dpToPx(4f)
    }

    /**
     * The popup calls this with the picked row and its string. Picking the row that is already
     * selected does nothing, so the listener fires only on a real change.
     */
    private fun updateSelection(v: SpinnerView, which: Int, tag: String?) {
        if (v.selectedIndex != which) {
            v.selectedIndex = which
            v.text = tag
            if (changeListener != null) {
                changeListener!!.onSelectionChanged(v, which)
            }
        }
    }

    fun setItems(items: Array<String>, values: IntArray?) {
        this.items = items
        this.values = values
        if (items.isNotEmpty()) {
            selectedIndex = 0
            text = items[0]
        } else {
            selectedIndex = -1
            text = ""
        }
    }

    /**
     * Each click builds a new popup from whatever items and values are current at that moment.
     */
    override fun onClick(v: View) {
        PopupDefaults.PopupBuilder(context)
            .setAttachView(this)
            .setAutoDismiss(false)
            .buildAttachList(
                items, values
            ) { p, s ->
                updateSelection(
                    this@SpinnerView, p, s
                )
            }
            .gravity(Gravity.START)
            .show()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The arrow starts textOffset past the right end of the laid-out text. For example, text
        // ending at x = 100 px plus a 4 dp offset of 8 px puts it at x = 108.
        val txtLen: Float = (layout?.getLineRight(0) ?: paint.measureText(text.toString())) + totalPaddingLeft + textOffset
        // Centres the 10 px tall arrow vertically: a view 50 px high gives y = 20, so the arrow
        // spans 20 to 30.
        val y: Float = (height - 10) / 2.0f
        canvas.save()
        canvas.translate(txtLen, y)
        canvas.drawPath(arrowPath, arrowPaint)
        canvas.restore()
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        changeListener = listener
    }

    /**
     * Out-of-range indexes, including -1, are ignored. Unlike a pick from the popup, this never
     * calls the listener.
     */
    fun setSelection(index: Int) {
        if (index >= 0 && index < items.size) {
            selectedIndex = index
            text = items[index]
        }
    }

    interface OnChangeListener {
        fun onSelectionChanged(view: SpinnerView, index: Int)
    }
}
