/*
 * Stateless Android helpers for toasts, the orientation check, dp-to-pixel conversion and screen
 * size, all read from the given context's resources.
 */
package app.format

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast

object ContextUtils {

    fun showToast(context: Context, message: String?) {
        // Null or empty text shows no toast, so callers can pass a message straight through.
        if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showToastResId(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(context: Context, message: String?) {
        if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Gives float pixels with no rounding, e.g. 8 dp at density 2.0 gives 16.0.
     */
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
