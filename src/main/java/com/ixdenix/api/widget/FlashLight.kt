/*
 * Draws a circular lamp in onColor while lit and offColor otherwise. flash lights it and posts
 * message 1 with a 280 ms delay to a main-looper handler that switches it off and redraws; each
 * call first removes any pending message, so the lamp stays lit until 280 ms after the last flash.
 */
package com.ixdenix.api.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import app.ids2.Styleable
import java.lang.ref.WeakReference

class FlashLight(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var lit = false
    private var onColor = Color.GREEN
    private var offColor = Color.GRAY
    private val paint = Paint()
    private val bounds = RectF()
    private val handler = FlashHandler(this)

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        loadAttributes(attrs, 0)
    }

    private fun loadAttributes(attrs: AttributeSet, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, Styleable.FlashLight, defStyle, 0)
        onColor = typedArray.getColor(Styleable.FlashLight_onColor, Color.GREEN)
        offColor = typedArray.getColor(Styleable.FlashLight_offColor, Color.GRAY)
        typedArray.recycle()
    }

    /**
     * Calls invalidate directly, so it has to run on the UI thread.
     */
    fun flash() {
        lit = true
        invalidate()
        handler.removeMessages(1)
        handler.sendEmptyMessageDelayed(1, 280)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The circle uses the shorter side as its diameter and is centred along the longer one; a
        // 100 by 60 view gives a 60 px circle starting at x 20.
        val diameter = if (measuredHeight > measuredWidth) measuredWidth else measuredHeight
        bounds.left = (measuredWidth - diameter) / 2.0f
        bounds.right = bounds.left + diameter
        bounds.top = (measuredHeight - diameter) / 2.0f
        bounds.bottom = bounds.top + diameter
        paint.color = if (lit) onColor else offColor
        canvas.drawOval(bounds, paint)
    }

    /**
     * Holds the view only weakly, so a pending message does not keep it alive; once the view is
     * collected the message does nothing.
     */
    private class FlashHandler(v: FlashLight): Handler(Looper.getMainLooper()) {
        val lightRef = WeakReference(v)

        override fun handleMessage(msg: Message) {
            val light = lightRef.get() ?: return
            light.lit = false
            light.invalidate()
        }
    }
}
