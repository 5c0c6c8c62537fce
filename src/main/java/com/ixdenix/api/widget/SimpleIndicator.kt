/*
 * Draws a row or column of count dots for a position, with the selected color sliding between
 * neighbouring dots as progress moves between whole numbers. The dot diameter is the view height
 * when orientation is 0 and the width otherwise, and the group is centred along the other axis.
 * setCount and setProgress redraw only when the value changes.
 */
package com.ixdenix.api.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.ids2.Styleable

class SimpleIndicator(context: Context, attrs: AttributeSet): View(context, attrs) {
	private val paint = Paint()
	private val bounds = RectF()
	private var selectedColor = Color.TRANSPARENT
	private var normalColor = Color.TRANSPARENT
	private var progress = 0.0f
	private var orientation = 0
	private var count = 3

	init {
		paint.isAntiAlias = true
		paint.style = Paint.Style.FILL
		loadAttributes(attrs, 0)
	}

	private fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
		val a = context.obtainStyledAttributes(attrs, Styleable.SimpleIndicator, defStyle, 0)
		orientation = a.getInt(Styleable.SimpleIndicator_orientation, 0)
		selectedColor = a.getColor(Styleable.SimpleIndicator_selectedColor, Color.TRANSPARENT)
		normalColor = a.getColor(Styleable.SimpleIndicator_normalColor, Color.TRANSPARENT)
		a.recycle()
	}

	/**
	 * Mixes each ARGB channel linearly, giving color1 the weight ratio and color2 the rest; ratio
	 * 1 returns color1.
	 */
	private fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
		val a1 = Color.alpha(color1)
		val r1 = Color.red(color1)
		val g1 = Color.green(color1)
		val b1 = Color.blue(color1)
		val a2 = Color.alpha(color2)
		val r2 = Color.red(color2)
		val g2 = Color.green(color2)
		val b2 = Color.blue(color2)
		return Color.argb((a1*ratio + a2*(1-ratio)).toInt(),
						 (r1*ratio + r2*(1-ratio)).toInt(),
						 (g1*ratio + g2*(1-ratio)).toInt(),
						 (b1*ratio + b2*(1-ratio)).toInt())
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val unit = if (orientation == 0) measuredHeight else measuredWidth
		// Dots sit three units apart start to start, leaving two-unit gaps, so count dots span
		// count * 3 - 2 units; three 20 px dots in a 200 px wide view span 140 px and start at 30.
		val full = count * 3 - 2
		if (orientation == 0) {
			bounds.left = (measuredWidth - unit * full) / 2.0f
			bounds.right = bounds.left + unit
			bounds.top = 0f
			bounds.bottom = measuredHeight.toFloat()
		} else {
			bounds.left = 0f
			bounds.right = measuredWidth.toFloat()
			bounds.top = (measuredHeight - unit * full) / 2.0f
			bounds.bottom = bounds.top + unit
		}
		// progress 1.25 gives ratio 0.25: dot 1 is 75% selectedColor, dot 2 is 25%, and every
		// other dot uses normalColor.
		val ratio = progress - progress.toInt()
		for (i in 0 until count) {
			when {
				i == progress.toInt() -> {
					paint.color = blendColors(selectedColor, normalColor, 1-ratio)
				}
				i == progress.toInt() + 1 -> {
					paint.color = blendColors(selectedColor, normalColor, ratio)
				}
				else -> paint.color = normalColor
			}
			canvas.drawOval(bounds, paint)
			if (orientation == 0) {
				bounds.left += unit * 3
				bounds.right += unit * 3
			} else {
				bounds.top += unit * 3
				bounds.bottom += unit * 3
			}
		}
	}

	fun setCount(value: Int) {
		if (value != count) {
			count = value
			invalidate()
		}
	}
	fun setProgress(value: Float) {
		if (progress != value) {
			progress = value
			invalidate()
		}
	}
}
