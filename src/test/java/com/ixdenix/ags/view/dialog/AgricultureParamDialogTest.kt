package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The spray parameters of the work screen: the values stepped in the list reach the caller on confirm. */
@RunWith(RobolectricTestRunner::class)
class AgricultureParamDialogTest {

    @Test
    fun steppedHeightAndSpeedReachTheCaller() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: List<Float>? = null
        val dialog = AgricultureParamDialog(activity, Block.TYPE_BLOCK, 2, 3.0f, 5.0f, 1000f, 50f, 1000f, 20f, 0, false)
            .setListener { height, speed, flow, spray, hole, size -> result = listOf(height, speed, flow, spray, hole, size) }
        dialog.show()
        val list = dialog.findViewById<ListView>(R.id.mListView)
        // rows 0 (height) and 1 (speed), as the dialog shows them: height one step (0.1 m) up twice, speed one step (0.1 m/s) down
        fun row(i: Int): View = list.also { ShadowLooper.idleMainLooper() }.getChildAt(i - list.firstVisiblePosition)
        repeat(2) { row(0).findViewById<View>(R.id.btn_plus).press() }
        row(1).findViewById<View>(R.id.btn_minus).press()
        dialog.findViewById<View>(R.id.btn_confirm).press()
        assertFalse(dialog.isShowing)
        val r = result!!
        assertEquals(3.2f, r[0], 0.001f)
        assertEquals(4.9f, r[1], 0.001f)
        assertEquals(1000f, r[2], 0.001f)
        assertEquals(50f, r[3], 0.001f)
    }
}
