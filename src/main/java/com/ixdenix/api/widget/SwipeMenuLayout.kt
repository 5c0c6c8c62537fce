package com.ixdenix.api.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller
import kotlin.math.abs

/**
 * A list row that slides left to show its menu: the first child is the content and fills the row,
 * the other children are the menu views laid out to its right.
 */
class SwipeMenuLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
	private val scroller = OverScroller(context)
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
	private var downX = 0f
	private var downY = 0f
	private var lastX = 0f
	private var dragging = false

	// 菜单总宽度
	private val menuWidth: Int
		get() = (1 until childCount).sumOf { getChildAt(it).measuredWidth }

	constructor(context: Context) : this(context, null)

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		if (childCount == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
			return
		}
		val content = getChildAt(0)
		measureChild(content, widthMeasureSpec, heightMeasureSpec)
		val width = View.resolveSize(content.measuredWidth, widthMeasureSpec)
		val height = content.measuredHeight
		// 内容占满整行, 菜单与内容同高
		content.measure(
			MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
		)
		for (i in 1 until childCount) {
			getChildAt(i).measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
			)
		}
		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		var left = 0
		for (i in 0 until childCount) {
			val child = getChildAt(i)
			child.layout(left, 0, left + child.measuredWidth, child.measuredHeight)
			left += child.measuredWidth
		}
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				downX = ev.x
				downY = ev.y
				lastX = ev.x
				dragging = false
				// 菜单打开时点击内容区域只收起菜单
				if (scrollX > 0 && ev.x < width - scrollX) {
					return true
				}
			}
			MotionEvent.ACTION_MOVE -> {
				val dx = ev.x - downX
				if (abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
					dragging = true
					parent?.requestDisallowInterceptTouchEvent(true)
					return true
				}
			}
		}
		return false
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				lastX = ev.x
				return true
			}
			MotionEvent.ACTION_MOVE -> {
				val dx = (lastX - ev.x).toInt()
				lastX = ev.x
				scrollTo((scrollX + dx).coerceIn(0, menuWidth), 0)
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				// 拖过菜单一半则打开, 否则收起; 未拖动的点击收起
				if (dragging && scrollX > menuWidth / 2) open() else close()
				dragging = false
			}
		}
		return true
	}

	fun open() {
		smoothScrollTo(menuWidth)
	}

	fun close() {
		smoothScrollTo(0)
	}

	private fun smoothScrollTo(x: Int) {
		scroller.abortAnimation()
		scroller.startScroll(scrollX, 0, x - scrollX, 0)
		postInvalidateOnAnimation()
	}

	override fun computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.currX, 0)
			postInvalidateOnAnimation()
		}
	}
}
