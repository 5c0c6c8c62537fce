package com.ixdenix.ags.view.dialog

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.protocol.ParamSet
import com.ixdenix.ags.R
import com.ixdenix.ags.model.SortieHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The work screen's info panel: the status page shows the drone's RTK state, the history page the sorties; a second tap closes. */
@RunWith(RobolectricTestRunner::class)
class InfoPanelTest {
    @Test
    fun pagesShowStatusAndHistory() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val panel = InfoPanel(container)

        panel.select(4)
        panel.setData(ParamSet().apply { gotoTarget = 5; thisMode = 2; elseMode = 3 })
        assertEquals("5/2(Fixed)", container.findViewById<TextView>(R.id.rtk_status).text.toString())

        panel.select(1000)
        panel.setHistory(listOf(SortieHistory(0L, 60L, 1.5f, 2f), SortieHistory(0L, 60L, 2.5f, 3f)))
        assertEquals("5.0", container.findViewById<TextView>(R.id.drug).text.toString())

        panel.select(1000)
        assertEquals(View.GONE, container.visibility)
    }
}
