package app.ui.param

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * The mark VideoFrame lays over the centre of the picture: a small ring and a level bar tilted by
 * the angle given to setYaw (VideoFrame passes the drone's roll, in degrees).
 */
class CenterView(context: Context) : View(context) {
    private var angle = 0
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }

    fun setYaw(degrees: Int) {
        angle = degrees
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, minOf(width, height) / 8f, paint)
        // The bar shows the horizon as the camera sees it, so it turns against the roll.
        canvas.save()
        canvas.rotate(-angle.toFloat(), cx, cy)
        canvas.drawLine(0f, cy, width.toFloat(), cy, paint)
        canvas.restore()
    }
}
