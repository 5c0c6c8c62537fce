/*
 * Blends two packed ARGB colors channel by channel and tints drawables. interpolate splits both
 * colors into alpha, red, green and blue with toArgbComponents, moves each channel the given
 * fraction from start to end, then repacks them. TintBuilder holds a tint list until build applies
 * it.
 */
package app.color

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import app.drawable.DrawableTints

object ColorInterpolator {
  // When alpha is true the result is fully opaque and the alpha channel is not interpolated.
  fun interpolate(
    from: Int,
    to: Int,
    fraction: Float,
    alpha: Boolean = true
  ): Int {
    // componentsDiff first holds per-channel differences, then is overwritten in place with
    // blended values; e.g. red 200 to 0 at fraction 0.25 gives -200 * 0.25 + 200 = 150, and toInt
    // truncates toward zero.
    val fromComponents: IntArray = toArgbComponents(from)
    val toComponents: IntArray = toArgbComponents(to)
    val componentsDiff: IntArray = IntArray(fromComponents.size)
    0.until(componentsDiff.size)
        .forEach { index ->
          componentsDiff[index] = toComponents[index] - fromComponents[index]
        }
    0.until(componentsDiff.size)
        .forEach { index ->
          componentsDiff[index] = ((componentsDiff[index] * fraction) + fromComponents[index])
              .toInt()
        }
    val finalColor: Int = if (alpha) Color.rgb(
        componentsDiff[1],
        componentsDiff[2],
        componentsDiff[3]
    )
    else Color.argb(componentsDiff[0], componentsDiff[1], componentsDiff[2], componentsDiff[3])
    return finalColor
  }

  /**
   * Channel order is alpha, red, green, blue, which the indices in interpolate rely on.
   */
  fun toArgbComponents(color: Int): IntArray = intArrayOf(
      Color.alpha(color),
      Color.red(color),
      Color.green(color),
      Color.blue(color)
  )

  fun tintBuilder(drawable: Drawable): TintBuilder = TintBuilder(drawable)

  class TintBuilder(private val drawable: Drawable) {
    // Until setTint is called, build tints with a single-state black list.
    private var tintList: ColorStateList = ColorStateList.valueOf(Color.BLACK)

    fun setTint(tint: Int): TintBuilder {
      tintList = ColorStateList.valueOf(tint)
      return this
    }

    // Returns the same drawable passed to tintBuilder, after tinting it.
    fun build(): Drawable {
      DrawableTints.applyTint(drawable, tintList)
      return drawable
    }

    companion object
  }
}
