/*
 * Builds ParamSwitchDialog with the values 1, 0, 0, 3 and presses confirm without any edits. It
 * checks that the listener receives the same four values in constructor order.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.View
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.press
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A parameter dialog hands the values of its rows to the caller on confirm. */
@RunWith(RobolectricTestRunner::class)
class ParamSwitchDialogTest {

    @Test
    fun confirmHandsTheSwitchValues() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: List<Int>? = null
        val dialog = ParamSwitchDialog(activity, 1, 0, 0, 3)
            .setListener { radar, obstacle, sensor, height -> result = listOf(radar, obstacle, sensor, height) }
        dialog.show()
        dialog.findViewById<View>(R.id.btn_confirm).press()
        // The rows are not edited, so the values arrive as given, in the listener's radar,
        // obstacle, sensor, height order.
        assertEquals(listOf(1, 0, 0, 3), result)
    }
}
