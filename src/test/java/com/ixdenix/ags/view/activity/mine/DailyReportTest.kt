package com.ixdenix.ags.view.activity.mine

import android.view.View
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.formatMillis
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** One day's sorties on the map, as the sortie list's "daily report" opens it. */
@RunWith(RobolectricTestRunner::class)
class DailyReportTest {
    private val cloud = StandInCloud("13800000071")

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun todaysSortiesLoadOnTheMap() {
        val now = System.currentTimeMillis()
        runBlocking {
            val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000")
            // Online, as AgsApp's network receiver leaves it, so the sortie goes to the server
            SessionState.visible = true
            AgsNet.uploadPlanSortie(null, Sortie("D-71", 1, 3f, 2, 5f, 1.5f, track, now, null, 100, 300, 1.5, "rice"))
            SessionState.visible = false
            assertEquals(1, AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list.size)
        }
        val screen = Robolectric.buildActivity(DailyReportActivity::class.java).setup().get()
        assertEquals(now.formatMillis("yyyy/MM/dd"), screen.findViewById<TextView>(R.id.dateText).text)
        assertTrue(waitFor { screen.findViewById<View>(R.id.loadingView).visibility == View.GONE })
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
