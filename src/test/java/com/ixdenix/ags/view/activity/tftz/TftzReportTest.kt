/*
 * Drives a campaign end to end in Robolectric. Two activated drones each get one sortie, and a
 * campaign holding both is seeded through AgsNet. The test then opens the campaign list, follows
 * its started intent into the report, narrows the report twice through the filter round trip,
 * exports a CSV and opens the track screen. Each screen is built from the intent the previous one
 * started, so the steps must run in this order. Screen data arrives asynchronously, so every check
 * on it is wrapped in waitFor.
 */
package com.ixdenix.ags.view.activity.tftz

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.github.mikephil.charting.charts.LineChart
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddTftz
import com.ixdenix.ags.model.Sortie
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
import org.robolectric.shadows.ShadowDialog

/**
 * A campaign from the campaign list: its report as chart and statistics, narrowed by drones and by accounts,
 * exported as CSV, and its tracks on the map.
 */
@RunWith(RobolectricTestRunner::class)
class TftzReportTest {
    /**
     * Logs the test in for its whole run; tearDown stops it after each test.
     */
    private val cloud = StandInCloud("13800000075")

    @After
    fun tearDown() = cloud.stop()

    /**
     * Reads the number cell of grid item i by asking the adapter for a fresh view, so it works
     * even when the GridView has laid out no children.
     */
    private fun GridView.number(i: Int) =
        adapter.getView(i, null, this).findViewById<TextView>(R.id.item_number).text.toString()

    @Test
    fun reportsChartsExportsAndShowsTracks() {
        val now = System.currentTimeMillis()
        // Seeding runs blocking so the screens open on finished data; it returns the campaign id
        // and the account id of the single drone brief.
        val (tftzId, accountId) = runBlocking {
            assertNull(AgsNet.activateDrone("SN601"))
            assertNull(AgsNet.activateDrone("SN602"))
            // networkAvailable is true only around the two sortie uploads; the campaign calls
            // below run with it false again.
            SessionState.networkAvailable = true
            AgsNet.uploadPlanSortie(null, Sortie("SN601", 1, 3f, 2, 5f, 1.5f, mutableListOf("30.1000,120.1000", "30.1010,120.1010"), now, null, 100, 300, 1.5, "rice"))
            AgsNet.uploadPlanSortie(null, Sortie("SN602", 1, 3f, 2, 5f, 1.5f, mutableListOf("30.2000,120.2000", "30.2010,120.2010"), now, null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            // The campaign window runs from epoch 0 to one day (86 400 000 ms) after now, so both
            // sorties stamped now lie within it.
            assertNull(AgsNet.addTftz(AddTftz(null, "Orchard", 0L, now + 86_400_000, 1, 1, "Here", 1, false)))
            // single() fails unless exactly one campaign exists, which pins the one just added.
            val id = AgsNet.getTftzList(1, 20).first!!.list.single().tftzId
            assertNull(AgsNet.addTftzDroneList(id, listOf("SN601", "SN602"), 0L, now + 86_400_000))
            // The briefs hold one entry, the account behind both drones; its id is used later for
            // the account filter.
            id to AgsNet.getTftzDroneBriefs(id).first!!.single().accountId
        }

        // The campaign list: one row with its two unconfirmed drones; a tap opens the report.
        val manage = Robolectric.buildActivity(TftzManageActivity::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.list)
        assertTrue(waitFor { list.adapter!!.itemCount == 1 })
        // A RecyclerView creates view holders only on layout, so it is measured and laid out by
        // hand before findViewHolderForAdapterPosition can return row 0.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Orchard", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("2/2", row.findViewById<TextView>(R.id.tv_drone_count).text.toString())
        row.press()
        // The tap only records the started intent; the report is then built from that same intent,
        // so it gets whatever extras the list put in.
        val open = shadowOf(manage).nextStartedActivity
        assertEquals(TftzReportActivity::class.java.name, open.component!!.className)

        // The report: both drones' flights in the statistics and one chart line a drone.
        val report = Robolectric.buildActivity(TftzReportActivity::class.java, open).setup().get()
        val grid = report.findViewById<GridView>(R.id.report_grid)
        val chart = report.findViewById<LineChart>(R.id.line_chart)
        // With both drones, items 5 and 4 both read 2; the wait also needs two chart data sets,
        // one per drone.
        assertTrue(waitFor { grid.number(5) == "2" && chart.data?.dataSetCount == 2 })
        assertEquals("2", grid.number(4))

        // Narrowed to one drone through the filter panel and the filter screen it opens.
        fun filter(result: Intent) {
            // The whole filter round trip: the drone selector opens a dialog, its content row
            // starts TftzReportFilterActivity, a prepared result comes back as RESULT_OK, and only
            // then is the dialog's confirm pressed.
            report.findViewById<View>(R.id.select_drone).press()
            // The latest dialog is the panel the press just opened.
            val panel = ShadowDialog.getLatestDialog()
            panel.findViewById<View>(R.id.contentLayout).press()
            val picker = shadowOf(report).nextStartedActivity
            assertEquals(TftzReportFilterActivity::class.java.name, picker.component!!.className)
            shadowOf(report).receiveResult(picker, Activity.RESULT_OK, result)
            panel.findViewById<View>(R.id.confirmButton).press()
        }
        filter(Intent().putExtra("extra_drone_id", "SN601"))
        assertTrue(waitFor { grid.number(5) == "1" && chart.data?.dataSetCount == 1 })
        // The legend now names only SN601.
        assertEquals("SN601", report.findViewById<View>(1000).findViewById<TextView>(R.id.legend_name).text.toString())

        // By the account that runs both drones: both flights again.
        filter(Intent().putExtra("extra_group_id", accountId.toString()).putExtra("extra_group_name", "Farm"))
        // The account filter passes the account id as a string with a group name; that account
        // runs both drones, so both flights count again.
        assertTrue(waitFor { grid.number(5) == "2" && chart.data?.dataSetCount == 2 })

        // Export: one CSV line a sortie under the sortie header, then the summary.
        report.findViewById<View>(R.id.export_report).press()
        // A lambda so each poll rescans external storage; singleOrNull stays null until exactly
        // one CSV exists, which keeps the wait going.
        val csv = { Environment.getExternalStorageDirectory().listFiles()!!.singleOrNull { it.name.endsWith(".csv") } }
        assertTrue(waitFor { csv()?.readLines()?.size == 6 })
        val lines = csv()!!.readLines()
        assertTrue(lines[0].startsWith("Contact,Phone,Account,Area"))
        // Column 6 of each sortie row holds the drone serial; the serials are compared as a set
        // because row order is not asserted.
        assertEquals(setOf("SN601", "SN602"), lines.subList(1, 3).map { it.split(",")[6] }.toSet())
        assertTrue(lines[4].startsWith("Area"))
        // Column 2 of the summary row is 2, one for each sortie.
        assertEquals("2", lines[5].split(",")[2])

        // Tracks: the campaign's two sorties on the map, with the report's figures in the header.
        report.findViewById<View>(R.id.show_track).press()
        // The track screen is built from the intent that the track button started.
        val tracks = Robolectric.buildActivity(TftzTrackActivity::class.java, shadowOf(report).nextStartedActivity).setup().get()
        // ViewModelProvider on the same activity returns the instance the screen uses, so its
        // locusData can be awaited directly.
        val vm = ViewModelProvider(tracks)[TftzTrackActivity.ViewModel::class.java]
        assertTrue(waitFor { vm.locusData.value?.size == 2 })
        assertEquals("2", tracks.findViewById<TextView>(R.id.drone_count).text.toString())
        assertEquals("Orchard: tracks", tracks.findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
