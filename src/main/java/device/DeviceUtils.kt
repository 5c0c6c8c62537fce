package device

import android.content.Context

object DeviceUtils {
    // A tablet: the smaller side of the screen is at least 600 dp.
    @JvmStatic
    fun isLargeScreen(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600
}
