/*
 * Seeds three sorties for one drone, one now and two one year back, then opens
 * DailyReportActivity. The screen starts on today's date and loads that day's sorties onto its
 * BoardView. Drawn tracks are counted by reading BoardView's private extras map through reflection
 * and counting keys made of t plus digits. Pressing the date text opens a picker. The test drags
 * its year wheel with touch events and presses OK, the screen reloads for the picked day, and that
 * day's tracks are counted again.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.formatMillis
import app.ids.SessionState
import app.map.BoardView
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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
    fun todaysSortiesLoadOnTheMapAndADayPickedOnTheDateShowsItsOwn() {
        val now = System.currentTimeMillis()
        // Same calendar month and day as now, one year earlier.
        val yearBack = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        runBlocking {
            val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000")
            // Online, as AgsApp's network receiver leaves it, so the sortie goes to the server
            SessionState.networkAvailable = true
            AgsNet.uploadPlanSortie(null, Sortie("D-71", 1, 3f, 2, 5f, 1.5f, track, now, null, 100, 300, 1.5, "rice"))
            for (n in 2..3) AgsNet.uploadPlanSortie(null, Sortie("D-71", n, 3f, 2, 5f, 1.5f, track, yearBack, null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            // All three sorties are on the server before the screen opens.
            assertEquals(3, AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list.size)
        }
        val screen = Robolectric.buildActivity(DailyReportActivity::class.java).setup().get()
        val date = screen.findViewById<TextView>(R.id.dateText)
        assertEquals(now.formatMillis("yyyy/MM/dd"), date.text)
        // loadingView turning GONE marks the day's load as done, and no toast has been shown by
        // then.
        assertTrue(waitFor { screen.findViewById<View>(R.id.loadingView).visibility == View.GONE })
        assertNull(ShadowToast.getTextOfLatestToast())
        // extras is a private field, read through reflection. Keys matching t plus digits are
        // counted as tracks: one for today's single sortie.
        val drawn = BoardView::class.java.getDeclaredField("extras").apply { isAccessible = true }.get(screen.canvas) as Map<*, *>
        // tracks() re-counts this same map object. The later count therefore relies on the board
        // updating this map in place rather than assigning a new one.
        val tracks = { drawn.keys.count { (it as String).matches(Regex("t\\d+")) } }
        assertEquals(1, tracks())

        // The same day a year back, picked on the date: that day's two sorties alone.
        date.press()
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view else
            (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }
        val year = find(picker) { it is NumberPicker } as NumberPicker
        // laid out on the next frame, then dragged down by one row: the year before
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Down, then a 40 px move that starts the drag, then a further third of the wheel's
        // height, which is one of its three visible rows, then up. The events are one second
        // apart.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 40, MotionEvent.ACTION_MOVE to 40 + year.height / 3,
            MotionEvent.ACTION_UP to 40 + year.height / 3).forEachIndexed { i, (action, dy) ->
            year.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, action, year.width / 2f, year.height / 2f + dy, 0))
        }
        (find(picker) { it is Button && it.text == "OK" } as Button).press()
        // The date text now shows the year-back day, so the picked date reached the screen.
        assertEquals(yearBack.formatMillis("yyyy/MM/dd"), date.text)
        assertTrue(waitFor { screen.findViewById<View>(R.id.loadingView).visibility == View.GONE })
        // Two tracks: the two sorties from a year back, with today's not among them.
        assertEquals(2, tracks())
    }
}
