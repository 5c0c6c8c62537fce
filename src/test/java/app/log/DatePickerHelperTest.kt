/*
 * Opens each picker on a bare Robolectric activity, presses its OK button through submit, and
 * checks what the callback received.
 */
package app.log

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ixdenix.ags.view.activity.press
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The pickers shown through DatePickerHelper hand the confirmed value to the caller. */
@RunWith(RobolectricTestRunner::class)
class DatePickerHelperTest {

    /**
     * Searches the latest dialog's view tree depth-first from the decor view and presses the first
     * Button whose text is OK; the !! fails the test if none is found.
     */
    private fun submit() {
        val dialog = ShadowDialog.getLatestDialog()
        fun find(view: View): Button? = when {
            view is Button && view.text == "OK" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.press()
    }

    @Test
    fun datePickerHandsTheEndOfTheShownDay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val current = Calendar.getInstance().apply { set(2021, Calendar.MAY, 10, 15, 30, 20) }
        var picked: Long? = null
        // The picker opens on 15:30:20 of that day; confirming unchanged hands back 23:59:59.000
        // of the same day, not the time passed in.
        DatePickerHelper.showDatePicker(activity, 1, current.timeInMillis, null, null) { picked = it }
        submit()
        val expected = Calendar.getInstance().apply { set(2021, Calendar.MAY, 10, 23, 59, 59); set(Calendar.MILLISECOND, 0) }
        assertEquals(expected.timeInMillis, picked)
    }

    @Test
    fun optionsPickerHandsTheSelectedOption() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var picked: Pair<Int, String>? = null
        // The last argument preselects index 2, so confirming hands back (2, "c").
        DatePickerHelper.showOptionsPicker(activity, listOf("a", "b", "c"), 2) { i, s -> picked = i to s }
        submit()
        assertEquals(2 to "c", picked)
    }
}
