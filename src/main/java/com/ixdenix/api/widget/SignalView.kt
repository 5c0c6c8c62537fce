/*
 * Draws a five-bar signal meter whose bars rise in height from left to right, filling each bar in
 * foreColor when the stored signal reaches its threshold and in backColor otherwise; setSignal and
 * setForeColor redraw after changing state.
 */
package com.ixdenix.api.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import app.ids2.Styleable

class SignalView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	// 画笔对象
	private val paint = Paint()
	// 信号 0~100
	private var signal = 0
	// 信号格颜色
	private var foreColor = Color.BLACK
	private var backColor = Color.TRANSPARENT
	// 需要绘制的矩形
	private val clipRect = Rect()

	init {
		loadAttributes(attrs, 0)
	}

	private fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
		if (attrs != null) {
			val typedArray = context.obtainStyledAttributes(attrs, Styleable.SignalView, defStyle, 0)
			foreColor = typedArray.getColor(Styleable.SignalView_foreColor, Color.BLACK)
			backColor = typedArray.getColor(Styleable.SignalView_backColor, Color.TRANSPARENT)
			typedArray.recycle()
		}
		paint.isAntiAlias = true
		paint.style = Paint.Style.FILL
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		// The width is split into nine units: five bars with a one-bar gap between each, so bar i
		// starts at 2 * i * w.
		val w = measuredWidth / 9
		clipRect.bottom = measuredHeight
		val ht = clipRect.bottom / 5

		var i = 0
		while (i < 5) {
			clipRect.left = 2 * i * w
			clipRect.right = clipRect.left + w
			clipRect.top = clipRect.bottom - (i+1) * ht
			// Bar i needs a signal of at least (i + 1) * 20; signal 45 fills the first two bars.
			paint.color = if ((i+1)*20 <= signal) foreColor else backColor
			canvas.drawRect(clipRect, paint)
			i++
		}
	}

	fun setForeColor(color: Int) {
		foreColor = color
		invalidate()
	}

	fun setSignal(value: Int) {
		if (signal != value) {
			signal = value
			invalidate()
		}
	}
}
