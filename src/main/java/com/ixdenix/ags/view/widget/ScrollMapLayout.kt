/*
 * A frame layout that, each time it checks an event for interception, asks its ancestors not to
 * intercept unless the event is ACTION_UP. It never intercepts events itself, and it consumes any
 * touch that reaches its own onTouchEvent.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class ScrollMapLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_UP) requestDisallowInterceptTouchEvent(false) else requestDisallowInterceptTouchEvent(
            true
        )
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
