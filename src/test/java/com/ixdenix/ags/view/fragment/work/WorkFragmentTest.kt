package com.ixdenix.ags.view.fragment.work

import com.ixdenix.ags.view.activity.StandInLink
import android.content.Intent
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.ids.SessionState
import app.log.EventBus
import app.log.PathConverter
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import kotlin.math.hypot
import kotlin.math.pow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInDrone

/**
 * A planned field opens the work screen, whose take-off (confirmed) reaches the stand-in drone on loopback, and whose
 * route upload and go-to-work have the stand-in fly the route.
 */
@RunWith(RobolectricTestRunner::class)
class WorkFragmentTest {
    private lateinit var cloud: StandInCloud
    private lateinit var drone: StandInDrone
    private var screen: ActivityController<FlightAutoActivity>? = null

    @Before
    fun setUp() {
        cloud = StandInCloud()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        drone = StandInLink.connect()
    }

    @After
    fun tearDown() {
        SessionState.visible = false
        screen?.pause()?.stop()?.destroy()
        StandInLink.disconnect(drone)
        cloud.stop()
    }

    @Test
    fun plannedFieldTakesOffFromTheWorkScreen() {
        val screen = openWorkScreen()
        assertTrue(!drone.armed)
        screen.findViewById<ImageView>(R.id.ivTakeoff).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.findViewById<TextView>(R.id.tv_content).text.isNotEmpty())
        ask.findViewById<TextView>(R.id.btn_confirm).performClick()
        assertTrue(waitFor { drone.armed && DroneModel.imuInfo.value?.armState?.toInt() == 1 })
    }

    @Test
    fun workScreenUploadsTheRouteAndGoWorkFliesIt() {
        val app = RuntimeEnvironment.getApplication()
        val screen = openWorkScreen()
        val route = PathConverter.parseSegments(DroneModel.plan().track)
        assertTrue(route.size >= 2)
        val voices = ArrayList<Any>()
        val voice = Observer<Any> { voices += it }
        EventBus.observeForever2("voice", voice)
        screen.findViewById<ImageView>(R.id.ivUpload).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).performClick()
        // The upload task ends with the route-uploaded voice once the drone has acknowledged every waypoint.
        assertTrue(waitFor { app.getString(R.string.voice_route_uploaded) in voices })
        EventBus.removeObserver2("voice", voice)
        assertEquals(route.size, drone.waypoints.size)
        route.forEachIndexed { i, p ->
            val wp = java.nio.ByteBuffer.wrap(drone.waypoints[i + 1]!!).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            assertEquals(p.lon, wp.getInt(0) / 1e7, 1e-6)
            assertEquals(p.lat, wp.getInt(4) / 1e7, 1e-6)
        }

        // Go to work from the route's start: the drone's navi id matches the screen's, so work starts and the drone
        // flies the route.
        drone.lat = route[0].lat; drone.lon = route[0].lon
        screen.findViewById<ImageView>(R.id.ivGoWork).performClick()
        val seen = ArrayList<Pair<Double, Double>>()
        assertTrue(waitFor {
            val at = DroneModel.imuInfo.value?.takeIf { it.routeState.toInt() == 2 }?.let { it.latitude to it.longitude }
            if (at != null && at != seen.lastOrNull()) seen += at
            seen.size >= 3
        })
        val proj = Projection(route[0].lat, route[0].lon)
        val (a, b) = proj.toLocalXY(route[0].lat, route[0].lon) to proj.toLocalXY(route[1].lat, route[1].lon)
        val along = seen.map { (lat, lon) ->
            val p = proj.toLocalXY(lat, lon)
            val t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / ((b.x - a.x).pow(2) + (b.y - a.y).pow(2))
            assertEquals(0.0, hypot(a.x + t * (b.x - a.x) - p.x, a.y + t * (b.y - a.y) - p.y), 0.5)
            t
        }
        assertTrue(along.last() > along.first())
    }

    private fun openWorkScreen(): FlightAutoActivity {
        val app = RuntimeEnvironment.getApplication()
        val proj = Projection(30.0, 120.0)
        val corners = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
        val ring = corners.flatMap { listOf(it.lat, it.lon) }.toDoubleArray()
        SessionState.visible = true
        runBlocking { AgsNet.uploadBlocks(listOf(Block(0, 0, "North field", arrayOf(ring), doubleArrayOf(), 9f, null, null, null))) }

        val screen = Robolectric.buildActivity(FlightAutoActivity::class.java, Intent(app, FlightAutoActivity::class.java)).setup()
            .also { screen = it }.get()
        screen.canvas.stateLiveData.value = LatLng2(corners[2].lat, corners[2].lon)
        val list = screen.findViewById<ListView>(R.id.block_list)
        assertTrue(waitFor { list.adapter != null && list.adapter.count == 1 })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        screen.findViewById<ImageView>(R.id.start_work).performClick()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PlanFragment })
        val upload = screen.findViewById<ImageView>(R.id.btn_upload)
        assertTrue(waitFor { upload.isEnabled })
        // The planner saves the plan and hands over to the work screen.
        upload.performClick()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WorkFragment })
        return screen
    }
}
