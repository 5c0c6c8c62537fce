/*
 * Tests InfoPanel inside a bare FrameLayout: select picks a page by number, setData and setHistory
 * fill it, and selecting the shown page again hides the container. Page switches also go out to a
 * drone, so each test connects a StandInDrone through StandInLink first. Afterwards it spins the
 * main looper for about 1.5 s before disconnecting the drone.
 */
package com.ixdenix.ags.view.dialog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.protocol.BeaconList
import app.protocol.BeaconRecord
import app.protocol.ParamSet
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R
import com.ixdenix.ags.model.SortieHistory
import com.ixdenix.ags.view.activity.StandInLink
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInDrone

/** The work screen's info panel: the status page shows the drone's RTK state, the history page the sorties; a second tap closes. */
@RunWith(RobolectricTestRunner::class)
class InfoPanelTest {
    private lateinit var drone: StandInDrone

    // each page is also sent to the drone (as its track mode), so a drone answers here
    @Before
    fun connect() {
        drone = StandInLink.connect()
    }

    @After
    fun disconnect() {
        // the page switches are acknowledged before the link closes
        val end = System.currentTimeMillis() + 1500
        // Idles the main looper in 50 ms steps with short real sleeps in between, so replies
        // posted from other threads get run, until the deadline passes.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        StandInLink.disconnect(drone)
    }

    @Test
    fun pagesShowStatusAndHistory() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val panel = InfoPanel(container)

        panel.select(4)
        panel.setData(ParamSet().apply { gotoTarget = 5; thisMode = 2; elseMode = 3 })
        assertEquals("5/2(Fixed)", container.findViewById<TextView>(R.id.rtk_status).text.toString())

        panel.select(1000)
        panel.setHistory(listOf(SortieHistory(0L, 60L, 1.5f, 2f), SortieHistory(0L, 60L, 2.5f, 3f)))
        // The expected 5.0 is 2 + 3, the last constructor values of the two histories.
        assertEquals("5.0", container.findViewById<TextView>(R.id.drug).text.toString())

        // Selecting the page that is already shown closes the panel.
        panel.select(1000)
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun aShorterBeaconListLeavesNoOldRows() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val panel = InfoPanel(container)
        fun beacon(name: String) = BeaconRecord().apply { this.name = name }

        panel.select(2)
        panel.setData(BeaconList(listOf(beacon("B1"), beacon("B2"))))
        // The second, shorter list replaces the first, so only B3 must remain and no B2 row from
        // before.
        panel.setData(BeaconList(listOf(beacon("B3"))))
        val rows = container.getChildAt(0) as ViewGroup
        assertEquals(1, rows.childCount)
        assertEquals("B3", rows.getChildAt(0).findViewById<TextView>(R.id.beacon_name).text.toString())
    }
}
