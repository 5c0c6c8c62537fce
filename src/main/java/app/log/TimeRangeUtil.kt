/*
 * Computes day boundaries in a named time zone, which defaults to GMT+8. It gives the start and
 * end of a given day or of today, and the start of the day 7 or 30 days before today. The two
 * look-back helpers build on todayBoundary(true), which in turn calls startOfDay or endOfDay with
 * the current time.
 */
package app.log

import java.util.Calendar
import java.util.TimeZone

object TimeRangeUtil {
    fun todayBoundary(isStart: Boolean, timeZone: String = "GMT+8"): Long {
        val millis = System.currentTimeMillis()
        return if (isStart) {
            startOfDay(millis, timeZone)
        } else {
            endOfDay(millis, timeZone)
        }
    }

    fun startOfDay(millis: Long, timeZone: String = "GMT+8"): Long {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * The end of the day is 23:59:59.000, because milliseconds are set to 0. There is no default
     * zone here, so every caller must pass one.
     */
    fun endOfDay(millis: Long, timeZone: String): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    fun sevenDaysAgo(timeZone: String = "GMT+8"): Long {
        val todayStart = todayBoundary(true, timeZone)
        return Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply {
            timeInMillis = todayStart
            // Calendar.add carries across month and year boundaries. For example, the start of 3
            // March becomes 24 February in a non-leap year.
            add(Calendar.DATE, -7)
        }.timeInMillis
    }

    fun thirtyDaysAgo(timeZone: String = "GMT+8"): Long {
        val todayStart = todayBoundary(true, timeZone)
        return Calendar.getInstance(TimeZone.getTimeZone(timeZone)).apply {
            timeInMillis = todayStart
            add(Calendar.DATE, -30)
        }.timeInMillis
    }
}
