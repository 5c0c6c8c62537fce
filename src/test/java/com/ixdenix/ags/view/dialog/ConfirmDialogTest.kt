/*
 * Shows a ConfirmDialog built from a title and a message, presses btn_confirm, and checks that the
 * dialog closes and that only the negative listener ran.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.View
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The text form ConfirmDialog(ctx, title, message) runs the listener of the button pressed. */
@RunWith(RobolectricTestRunner::class)
class ConfirmDialogTest {

    @Test
    fun confirmButtonRunsTheNegativeListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Records each listener call in order, so a second call or a call to the positive listener
        // would show up in the list.
        val calls = mutableListOf<String>()
        val dialog = ConfirmDialog(activity, "Delete block?", "It cannot be undone.")
            .setPositiveListener { calls += "positive" }
            .setNegativeListener { calls += "negative" }
        dialog.show()
        dialog.findViewById<View>(R.id.btn_confirm).press()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("negative"), calls)
    }
}
