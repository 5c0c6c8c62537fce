/*
 * Checks under Robolectric, against a StandInCloud, that picking an uploaded field that has no
 * plan and pressing start opens PlanFragment. It then checks that the route the planner produces
 * crosses the field in straight passes. The field is drawn in local metres, 100 by 60, and a
 * Projection centred at 30, 120 turns it into latitude and longitude. The route is turned back
 * into metres with the same projection so every check is in metres.
 */
package com.ixdenix.ags.view.fragment.work

import android.content.Intent
import android.widget.ImageView
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.config2.ParamStore
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.guide.RouteModel
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
/** Choosing a field without a plan opens the planner, whose route covers the field in passes at the set spacing. */
class PlanFragmentTest {
    private lateinit var cloud: StandInCloud

    @Before
    fun setUp() {
        cloud = StandInCloud()
    }

    @After
    fun tearDown() {
        // Reset so the shared SessionState does not carry the network flag into other tests.
        SessionState.networkAvailable = false
        cloud.stop()
    }

    @Test
    fun plansPassesOverTheChosenField() {
        val app = RuntimeEnvironment.getApplication()
        // Spacing 5 m, 2 m kept from every edge.
        ParamStore(app).setRidge(5f)
        ParamStore(app).setSafety(2f)
        // A 100 m by 60 m field
        val proj = Projection(30.0, 120.0)
        // Corners in order (0,0), (100,0), (100,60), (0,60), then flattened into one ring of
        // alternating latitude and longitude.
        val corners = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
        val ring = corners.flatMap { listOf(it.lat, it.lon) }.toDoubleArray()
        // Set before the upload and kept on for the screen's field list.
        SessionState.networkAvailable = true
        runBlocking { AgsNet.uploadBlocks(listOf(Block(0, 0, "North field", arrayOf(ring), doubleArrayOf(), 9f, null, null, null))) }

        val screen = Robolectric.buildActivity(FlightAutoActivity::class.java, Intent(app, FlightAutoActivity::class.java)).setup().get()
        // Puts the map state at the field's far corner, (100, 60).
        screen.canvas.stateLiveData.value = LatLng2(corners[2].lat, corners[2].lon)
        val list = screen.findViewById<ListView>(R.id.block_list)
        // The list must show exactly the one uploaded field.
        assertTrue(waitFor { list.adapter != null && list.adapter.count == 1 })
        // Pick the field in the list, then start.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val start = screen.findViewById<ImageView>(R.id.start_work)
        assertTrue(start.isEnabled)
        start.press()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PlanFragment })
        val upload = screen.findViewById<ImageView>(R.id.btn_upload)
        // The upload button turning enabled is the sign the route is ready; the route is read only
        // after that.
        assertTrue(waitFor { upload.isEnabled })

        val route = ViewModelProvider(screen)[RouteModel::class.java].routeResult.value!!
        val pts = route.map { proj.toLocalXY(it.lat, it.lon) }
        // Passes run from a spraying (start) point to the next point, all inside the field.
        pts.forEach { assertTrue(it.x > 1.99 && it.x < 98.01 && it.y > 1.99 && it.y < 58.01) }
        val passes = route.indices.filter { route[it].spraying }.map { pts[it] to pts[it + 1] }
        passes.forEach { (a, b) ->
            assertEquals(a.y, b.y, 1e-3)
            assertTrue(abs(b.x - a.x) > 90)
        }
        val rows = passes.map { it.first.y }.sorted()
        // Neighbouring passes are 5 m apart, the spacing set above.
        for (i in 1 until rows.size) assertEquals(5.0, rows[i] - rows[i - 1], 1e-3)
        // Each pass sprays 2.5 m to either side, so together they reach both inner edges.
        assertEquals(2.0, rows.first() - 2.5, 1e-3)
        // The last pass's spray edge must lie beyond 53 m, within one spacing of the top inner
        // edge at 58 m.
        assertTrue(rows.last() + 2.5 > 58.0 - 5.0)
    }
}
