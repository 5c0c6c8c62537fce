/*
 * Draws a rounded bar whose filled width and opacity follow a progress fraction. setProgress and
 * setColor store their value, recompute the paint color and invalidate, while draw reads bounds,
 * inset and progress. Progress starts at 1, so the bar fills its bounds.
 */
package app.progress

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ProgressDrawable : Drawable() {
  private val rect = RectF()
  private val paint = Paint().apply {
    isAntiAlias = true
    isDither = true
  }
  private var color: Int = Color.BLACK

  private var progress: Float = 1f

  private var inset: Int = 0

  private fun updatePaintColor() {
    // Opacity scales with progress, e.g. alpha 255 at progress 0.4 gives 102, clamped to 0..255.
    val alpha = ((Color.alpha(color) * progress).coerceAtLeast(0f)
        .coerceAtMost(255f)).toInt()
    paint.color = Color.argb(
        alpha,
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
  }

  override fun draw(canvas: Canvas) {
    // The inset is always drawn and the rest scales, e.g. width 100, inset 10, progress 0.5 gives
    // 45 + 10 = 55.
    val right: Float = ((bounds.width() - inset) * progress) + inset
    this.rect.set(bounds)
    // Half the height as corner radius gives fully rounded ends.
    val radius: Float = this.rect.height() / 2
    canvas.drawRoundRect(
        rect.left,
        rect.top,
        rect.left + right,
        rect.bottom,
        radius,
        radius,
        paint
    )
  }

  fun setColor(color: Int) {
    this.color = color
    updatePaintColor()
    invalidateSelf()
  }

  fun getColor(): Int {
    return color
  }

  override fun getOpacity(): Int {
    return PixelFormat.TRANSLUCENT
  }

  fun setInset(inset: Int) {
    this.inset = inset
  }

  override fun setAlpha(alpha: Int) {
    // The next setColor or setProgress replaces this alpha.
    paint.alpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  fun setProgress(fraction: Float) {
    progress = fraction
    updatePaintColor()
    invalidateSelf()
  }
}
