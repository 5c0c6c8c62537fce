/*
 * Shows two popup pickers: a date picker that reports the chosen day snapped to its first or last
 * second, and an options picker that reports the chosen index with its string. Each method
 * configures a builder inside apply, builds the view, and passes it to PopupDefaults.PopupBuilder
 * to show. The result reaches the caller only through onSelected, which runs from the builder's
 * selection lambda.
 */
package app.log

import android.app.Activity
import java.util.Calendar
import ui.PopupDefaults
import app.picker.OptionsPickerBuilder
import app.picker.TimePickerBuilder

object DatePickerHelper {
    fun showDatePicker(
        activity: Activity,
        boundaryType: Int,
        currentValue: Long?,
        minValue: Long?,
        maxValue: Long?,
        onSelected: (Long) -> Unit
    ) {
        val pickerView = TimePickerBuilder(activity) { date ->
            val cal = Calendar.getInstance()
            cal.timeInMillis = date.time
            // boundaryType 0 snaps the picked date to 00:00:00.000. Any other value snaps it to
            // 23:59:59.999 of the same day.
            if (boundaryType == 0) {
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            } else {
                cal.set(Calendar.HOUR_OF_DAY, 23)
                cal.set(Calendar.MINUTE, 59)
                cal.set(Calendar.SECOND, 59)
                cal.set(Calendar.MILLISECOND, 999)
            }
            // Drops the milliseconds, so the end-of-day case yields 23:59:59.000. For example,
            // 1700000000999 becomes 1700000000000.
            cal.timeInMillis = cal.timeInMillis / 1000 * 1000
            onSelected(cal.timeInMillis)
        }.apply {
            // Six empty strings blank every unit label on the wheels.
            setLabels("", "", "", "", "", "")
            val startCal = Calendar.getInstance()
            // A minValue keeps its own day and hour, with only its minute and second zeroed.
            // Without a minValue, the range starts on 1 January 2000, since month 0 is January.
            if (minValue != null) {
                startCal.timeInMillis = minValue
                startCal.set(Calendar.MINUTE, 0)
                startCal.set(Calendar.SECOND, 0)
            } else {
                startCal.set(2000, 0, 1, 0, 0, 0)
            }
            startCal.set(Calendar.MILLISECOND, 0)

            val endCal = Calendar.getInstance()
            // A maxValue keeps its hour, pushed to minute 59 and second 59. Without one, the range
            // ends on 31 December 2099, since month 11 is December.
            if (maxValue != null) {
                endCal.timeInMillis = maxValue
                endCal.set(Calendar.MINUTE, 59)
                endCal.set(Calendar.SECOND, 59)
            } else {
                endCal.set(2099, 11, 31, 23, 59, 59)
            }
            endCal.set(Calendar.MILLISECOND, 999)

            val currentCal = Calendar.getInstance()
            // A null currentValue leaves the picker on the present moment.
            if (currentValue != null) currentCal.timeInMillis = currentValue

            // Stretches the end of the range so the initial date set below lies inside it. The
            // start is never moved.
            if (endCal.timeInMillis < currentCal.timeInMillis) {
                endCal.timeInMillis = currentCal.timeInMillis
            }

            setRange(startCal, endCal)
            setDate(currentCal)
        }.build()

        PopupDefaults.PopupBuilder(activity)
            .applyConfig(pickerView)
            .show()
    }

    fun showOptionsPicker(
        activity: Activity,
        options: List<String>,
        currentIndex: Int,
        onSelected: (Int, String) -> Unit
    ) {
        // The second and third indices are ignored. The first index looks up the option text, so
        // it must lie within options.
        val pickerView = OptionsPickerBuilder<String>(activity) { index, _, _ ->
            onSelected(index, options[index])
        }.apply {
            setOptions(options)
            setSelectedIndex(currentIndex)
        }.build()

        PopupDefaults.PopupBuilder(activity)
            .applyConfig(pickerView)
            .show()
    }
}
