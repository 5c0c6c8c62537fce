/*
 * Builds one line describing a fix from localized resource strings: the source type, then the
 * satellite count, accuracy and HDOP. The entries are joined with the separator the caller passes
 * in.
 */
package app.gps

import android.content.Context
import app.format.toString
import app.res.AppStrings

class LocationInfo (var type: Int?, val svNum: Int?, private val accuracy: Float?, private val hdop: Float?) {

    fun describe(context: Context, separator: String): String {
        val items = ArrayList<String>()
        // A null type still adds a type entry with a dashes placeholder, so the type entry is
        // always present. The other three entries are added only when their value is non-null.
        if (type == null) {
            context.getString(AppStrings.locInfoType, "----").apply {
                items += this
            }
        } else {
            // Types 1 and 2 both map to the GPS label, while 3 or any unlisted value shows "N/A".
            val loc: String = when (type) {
                1, 2 -> context.getString(AppStrings.locTypeGps)
                4 -> context.getString(AppStrings.locTypeConflation)
                5 -> context.getString(AppStrings.locTypeConflationFiltered)
                else -> "N/A"
            }
            context.getString(AppStrings.locInfoType, loc).apply {
                items += this
            }
        }
        svNum?.let {
            context.getString(AppStrings.locInfoSvNum, it).apply {
                items += this
            }
        }
        accuracy?.let {
            context.getString(AppStrings.locInfoAccuracy, it.toString(0)).apply {
                items += this
            }
        }
        hdop?.let {
            context.getString(AppStrings.locInfoHdop, it.toString(1)).apply {
                items += this
            }
        }
        return items.joinToString(separator)
    }
}
