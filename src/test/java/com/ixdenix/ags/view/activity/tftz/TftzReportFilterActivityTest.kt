/*
 * Opens TftzReportFilterActivity for a campaign seeded through AgsNet, with drones activated and
 * added to it. It checks the two tabs, each a fragment holding its own list, and what confirm
 * hands back. Choosing "all" on the drone tab returns the drone ids as one comma-joined extra.
 * Switching to the accounts tab first returns the account id under extra_group_id instead, with an
 * empty drone extra.
 */
package com.ixdenix.ags.view.activity.tftz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.ViewIds
import com.ixdenix.ags.model.AddTftz
import com.ixdenix.ags.view.activity.StandInCloud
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The report's filter lists the campaign's drones and accounts; "all" then confirm hands every drone id back. */
@RunWith(RobolectricTestRunner::class)
class TftzReportFilterActivityTest {
    private val cloud = StandInCloud()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun selectsAllDronesAndReturnsThem() {
        val tftzId = runBlocking {
            assertNull(AgsNet.activateDrone("SN301"))
            assertNull(AgsNet.activateDrone("SN302"))
            assertNull(AgsNet.addTftz(AddTftz(null, "Wheat", 0L, 1000L, 1, 1, "Here", 1, false)))
            val id = AgsNet.getTftzList(1, 20).first!!.list.single().tftzId
            // Both drones are added to the campaign in one call.
            assertNull(AgsNet.addTftzDroneList(id, listOf("SN301", "SN302"), 0L, 1000L))
            id
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), TftzReportFilterActivity::class.java).putExtra("TASKID", tftzId)
        val activity = Robolectric.buildActivity(TftzReportFilterActivity::class.java, intent).setup().get()
        // The lambda reads the fragments again on each call, because their views may not exist
        // yet; fragments without a view or a list are skipped.
        val lists = { activity.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(ViewIds.list) } }
        // Drones tab (one row per drone) and accounts tab (the one company running both)
        assertTrue(StandInCloud.waitFor { lists().map { it.adapter!!.itemCount }.sorted() == listOf(1, 2) })

        activity.findViewById<View>(ViewIds.select_all).press()
        activity.findViewById<View>(ViewIds.btn_confirm).press()
        // Finishing is checked without any wait, because confirm finishes the screen at once.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The ids are split on commas and compared as a set, so their order does not matter.
        assertEquals(setOf("SN301", "SN302"), shadowOf(activity).resultIntent.getStringExtra("extra_drone_id")!!.split(",").toSet())
    }

    @Test
    fun selectsAllAccountsOnTheirTab() {
        val (tftzId, accountId) = runBlocking {
            assertNull(AgsNet.activateDrone("SN303"))
            assertNull(AgsNet.addTftz(AddTftz(null, "Barley", 0L, 1000L, 1, 1, "Here", 1, false)))
            val id = AgsNet.getTftzList(1, 20).first!!.list.single().tftzId
            assertNull(AgsNet.addTftzDroneList(id, listOf("SN303"), 0L, 1000L))
            // The account is taken from the drone's brief, since that is the id the accounts tab
            // should return.
            id to AgsNet.getTftzDroneBriefs(id).first!!.single().accountId
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), TftzReportFilterActivity::class.java).putExtra("TASKID", tftzId)
        val activity = Robolectric.buildActivity(TftzReportFilterActivity::class.java, intent).setup().get()
        val lists = { activity.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(ViewIds.list) } }
        // One drone and one account, so both lists hold a single row, whatever their order.
        assertTrue(StandInCloud.waitFor { lists().map { it.adapter!!.itemCount } == listOf(1, 1) })

        // The accounts tab, then "all": the campaign's account comes back, no drone.
        activity.findViewById<ViewGroup>(ViewIds.tab).getChildAt(1).press()
        activity.findViewById<View>(ViewIds.select_all).press()
        activity.findViewById<View>(ViewIds.btn_confirm).press()
        // The account id comes back as a string under extra_group_id.
        assertEquals("$accountId", shadowOf(activity).resultIntent.getStringExtra("extra_group_id"))
        // The drone extra is present but empty.
        assertEquals("", shadowOf(activity).resultIntent.getStringExtra("extra_drone_id"))
    }
}
