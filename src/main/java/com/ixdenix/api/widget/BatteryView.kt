/*
 * Draws a horizontal battery icon with its terminal cap at the left and a charge bar that grows
 * leftward from the right. onLayout derives the outline, cap and bar rectangles from the view
 * size, setBattery stores a level and requests a redraw, and onDraw combines both, so a layout
 * pass must come before drawing.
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

class BatteryView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	// 画笔对象
	private val paint = Paint()
	// 电量 0~100
	private var battery = 100
	// 线的颜色
	private var batteryColor = Color.TRANSPARENT
	// 需要绘制的矩形
	private val borderRect = Rect()
	private val levelRect = Rect()
	private val capRect = Rect()
	private var fillWidth = 0

	init {
		loadAttributes(attrs, 0)
	}

	private fun loadAttributes(attrs: AttributeSet?, defStyle: Int) {
		if (attrs != null) {
			val typedArray = context.obtainStyledAttributes(attrs, Styleable.BatteryView, defStyle, 0)
			batteryColor = typedArray.getColor(Styleable.BatteryView_color, Color.TRANSPARENT)
			typedArray.recycle()
		}
		paint.isAntiAlias = true
		paint.strokeWidth = 4.0f
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		paint.style = Paint.Style.STROKE
		paint.color = batteryColor
		canvas.drawRect(borderRect, paint)

		paint.style = Paint.Style.FILL
		canvas.drawRect(capRect, paint)
		// Set after the cap is filled, so only the charge bar turns red, at a level of 30 or
		// below.
		paint.color = if (battery > 30) batteryColor else Color.RED

		val level = battery / 100f
		if (level > 0) {
			// The bar keeps its right edge and moves its left edge; with fillWidth 100 and battery
			// 50, left is right - 50.
			levelRect.left = (levelRect.right - fillWidth * level).toInt()
			canvas.drawRect(levelRect, paint)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		val width = right - left
		val height = bottom - top
		
		val levelLength = height / 3
		var capLength = levelLength / 3
		if (capLength < 4) capLength = 4

		borderRect.top = 2
		borderRect.bottom = height - 2
		borderRect.right = width - 2
		borderRect.left = capLength + 2
		
		capRect.top = (height - levelLength) / 2
		capRect.bottom = capRect.top + levelLength
		capRect.left = 0
		capRect.right = capLength+1
		
		levelRect.top = 7
		levelRect.bottom = height - 3 - 4
		levelRect.right = width - 4 - 3
		// With height 60 and width 120, capLength is 6, right is 113 and fillWidth is 100, so a
		// full bar starts at 13, just inside the outline's left edge at 8.
		fillWidth = levelRect.right - 3 - 4 - capLength
	}

	fun setBattery(value: Int) {
		if (battery != value) {
			battery = value
			invalidate()
		}
	}

	companion object
}
