/*
 * Shows NoteDialog on a bare activity, types into etNote and presses confirm. It then checks that
 * the callback received the typed text and that the dialog closed.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.widget.EditText
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A popup shown through ui.PopupDefaults' builder hands what the user typed to its caller. */
@RunWith(RobolectricTestRunner::class)
class NoteDialogTest {

    @Test
    fun confirmHandsTheNoteToTheCallerAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var note: String? = null
        // The callback only stores the note; the dialog itself is fetched from ShadowDialog.
        NoteDialog.show(activity) { note = it }

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.etNote).setText("nozzle 3 blocked")
        dialog.findViewById<android.view.View>(R.id.confirm).press()
        // Runs the work the press posted to the main looper, so the callback and the dismissal
        // have happened before the asserts.
        ShadowLooper.idleMainLooper()

        assertEquals("nozzle 3 blocked", note)
        assertFalse(dialog.isShowing)
    }
}
