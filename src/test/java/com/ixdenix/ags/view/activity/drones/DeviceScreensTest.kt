/*
 * Walks the service provider's drone screens end to end against a StandInCloud signed in as a
 * service provider. Drones and one sortie are seeded through AgsNet, then DeviceManageActivity is
 * opened from the manage menu. Its list size, header and sortie count are polled with waitFor, and
 * the activation screen's result triggers a reload. The intent a tapped row starts is fed into
 * DeviceDetailActivity, whose selected history goes on to SortieMapActivity. Each screen is built
 * from the intent the previous one started, so the test checks both the extras passed and what
 * each screen shows.
 */
package com.ixdenix.ags.view.activity.drones

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.SortieMapActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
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

/**
 * The company's drones with their status and statistics (a service provider's manage menu's drones tile), a drone
 * activated from the list, one drone's detail and its sortie history, as the drone list opens them.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    private val cloud = StandInCloud("13800000073", serviceProvider = true)

    @After
    fun tearDown() = cloud.stop()

    /**
     * A RecyclerView binds no view holders until it has been measured and laid out. Forcing a
     * 1000x2000 layout makes the visible rows exist, so findViewHolderForAdapterPosition returns
     * them; `!!` fails for a position that got no holder.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun listsDronesAndShowsOneDronesDetailAndHistory() {
        runBlocking {
            assertNull(AgsNet.activateDrone("SN401"))
            assertNull(AgsNet.activateDrone("SN402"))
            val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000")
            // Online, as AgsApp's network receiver leaves it, so the sortie goes to the server
            SessionState.networkAvailable = true
            // This sortie makes SN401's row read Working and the sortie count read 1. The network
            // flag goes back to false right after, for the rest of the test.
            AgsNet.uploadPlanSortie(null, Sortie("SN401", 1, 3f, 2, 5f, 1.5f, track, System.currentTimeMillis(), null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            // Locking SN402 gives the Locked case. SN403 is activated later and never flown, which
            // gives the Offline case.
            assertNull(AgsNet.lockDrone("SN402", 2))
        }

        val manage = Robolectric.buildActivity(DeviceManageActivity::class.java, cloud.openFromManageMenu(R.string.titleDevice)).setup().get()
        val drones = manage.findViewById<RecyclerView>(R.id.list)
        assertTrue(waitFor { drones.adapter!!.itemCount == 2 })
        assertEquals("Drones: 2", manage.findViewById<TextView>(R.id.title_text).text.toString())
        assertTrue(waitFor { manage.findViewById<TextView>(R.id.sortie_count).text.toString() == "1" })

        // The add button opens the activation screen; coming back reloads the list with the new drone.
        manage.findViewById<View>(R.id.action_button).press()
        // The add button starts ActiveDeviceActivity for a result. The test never runs that
        // screen: it activates SN403 directly and returns RESULT_OK, and the list then reloads to
        // three drones.
        val activation = shadowOf(manage).nextStartedActivityForResult
        assertEquals(ActiveDeviceActivity::class.java.name, activation.intent.component!!.className)
        runBlocking { assertNull(AgsNet.activateDrone("SN403")) }
        shadowOf(manage).receiveResult(activation.intent, Activity.RESULT_OK, null)
        assertTrue(waitFor { drones.adapter!!.itemCount == 3 })
        // Just flown, locked, never flown.
        val status = (0..2).associate { drones.row(it).findViewById<TextView>(R.id.drone_id).text.toString() to drones.row(it).findViewById<TextView>(R.id.status).text.toString() }
        assertEquals(mapOf("SN401" to "Working", "SN402" to "Locked", "SN403" to "Offline"), status)

        val index = (0..2).first { drones.row(it).findViewById<TextView>(R.id.drone_id).text.toString() == "SN401" }
        drones.row(index).press()
        val open = shadowOf(manage).nextStartedActivity
        assertEquals(DeviceDetailActivity::class.java.name, open.component!!.className)
        assertEquals("SN401", open.getStringExtra("extra_drone_id"))

        // Built from the exact intent the row started, so DeviceDetailActivity reads the same
        // extras that were just checked.
        val detail = Robolectric.buildActivity(DeviceDetailActivity::class.java, open).setup().get()
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.droneIdText)?.text.toString() == "SN401" })
        val history = { detail.findViewById<RecyclerView>(R.id.list) }
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.sortieCountView)?.text.toString() == "1" })
        assertTrue(waitFor { history().adapter!!.itemCount == 1 })

        // A long press selects; "show on map" opens the sorties' map with the selected ids.
        history().row(0).performLongClick()
        // The long press puts the history into selection mode, shown by the batch bar. Select all
        // and then share pass every selected sortie id as a long array under "ids": one here,
        // since the drone has one sortie.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.batchBar).visibility)
        detail.findViewById<View>(R.id.selectAllButton).press()
        detail.findViewById<View>(R.id.shareButton).press()
        val map = shadowOf(detail).nextStartedActivity
        assertEquals(SortieMapActivity::class.java.name, map.component!!.className)
        assertEquals(1, map.getLongArrayExtra("ids")!!.size)
    }
}
