package app.format

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Number and date texts: decimals in the user's locale, dates in the given pattern. */
object DateUtils {

    fun formatFloat(value: Number, decimals: Int): String = formatDouble(value.toDouble(), decimals)

    fun formatDouble(value: Double, decimals: Int): String = String.format("%.${decimals}f", value)

    fun formatMillis(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    fun formatSeconds(seconds: Long, pattern: String): String = formatMillis(seconds * 1000, pattern)

    /** Parses a date in the given pattern to milliseconds; 0 when the text does not match. */
    fun parseDate(text: String, pattern: String): Long =
        runCatching { SimpleDateFormat(pattern, Locale.getDefault()).parse(text)?.time }.getOrNull() ?: 0L

    /** Reads a decimal written with a comma or a point; throws NumberFormatException otherwise. */
    fun parseCommaDecimal(text: String): Double = text.trim().replace(',', '.').toDouble()
}

object NumberUtils {

    fun formatDouble(value: Double, decimals: Int): String = DateUtils.formatDouble(value, decimals)

    fun parseCommaDecimal(text: String): Double = DateUtils.parseCommaDecimal(text)
}
