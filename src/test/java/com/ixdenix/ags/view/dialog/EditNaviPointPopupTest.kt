package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Editing one navigation point: the height offset stepped in the popup reaches the caller on confirm. */
@RunWith(RobolectricTestRunner::class)
class EditNaviPointPopupTest {

    @Test
    fun steppedHeightOffsetReachesTheCaller() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var edited: EditNaviPointPopup.NaviTree? = null
        EditNaviPointPopup(activity, EditNaviPointPopup.NaviTree(1, 10f, 0, 5, 0))
            .setOnNaviChanged { edited = it }
            .showPopup(activity)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.paramList)
        // visible rows: pump, height type, height offset, turn pump (the pump time is hidden while the turn pump is off)
        assertEquals(4, list.adapter.count)
        // the offset row as the popup shows it
        repeat(3) { list.getChildAt(2 - list.firstVisiblePosition).findViewById<View>(R.id.btn_plus).press(); ShadowLooper.idleMainLooper() }
        dialog.findViewById<View>(R.id.confirm).press()
        ShadowLooper.idleMainLooper()
        // height 10 plus the offset 3
        assertEquals(13f, edited!!.height, 0.001f)
        assertEquals(1, edited!!.pumpSwitch)
        assertFalse(dialog.isShowing)
    }
}
