package com.ixdenix.ags.view.fragment.work

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.format.DateUtils
import app.ids.SessionState
import app.log.EventBus
import app.log.PathConverter
import app.map.BoardView
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.dialog.MessageListDialog
import kotlin.math.hypot
import kotlin.math.pow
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
        SessionState.networkAvailable = false
        screen?.pause()?.stop()?.destroy()
        StandInLink.disconnect(drone)
        cloud.stop()
    }

    @Test
    fun plannedFieldTakesOffFromTheWorkScreen() {
        val screen = openWorkScreen()
        assertTrue(!drone.armed)
        screen.findViewById<ImageView>(R.id.ivTakeoff).press()
        val ask = ShadowDialog.getLatestDialog()
        assertTrue(ask.findViewById<TextView>(R.id.tv_content).text.isNotEmpty())
        ask.findViewById<TextView>(R.id.btn_confirm).press()
        assertTrue(waitFor { drone.armed && DroneModel.imuInfo.value?.armState?.toInt() == 1 })
        // The status panel shows the height the drone reports as it climbs, and its battery.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(waitFor {
            val status = DroneModel.imuInfo.value!!
            status.height > 1f && screen.findViewById<TextView>(R.id.tvHeight).text.toString() == app.getString(
                R.string.height_value, DateUtils.formatFloat(status.height, 1), DateUtils.formatFloat(status.altitude, 1))
        })
        assertTrue(screen.findViewById<TextView>(R.id.tvBattery).text.isNotEmpty())
    }

    @Test
    fun workScreenUploadsTheRouteAndGoWorkFliesIt() {
        val screen = openWorkScreen()
        val route = uploadRoute(screen)
        assertEquals(route.size, drone.waypoints.size)
        route.forEachIndexed { i, p ->
            val wp = java.nio.ByteBuffer.wrap(drone.waypoints[i + 1]!!).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            assertEquals(p.lon, wp.getInt(0) / 1e7, 1e-6)
            assertEquals(p.lat, wp.getInt(4) / 1e7, 1e-6)
        }

        // Go to work from the route's start: the drone's navi id matches the screen's, so work starts and the drone
        // flies the route.
        drone.lat = route[0].lat; drone.lon = route[0].lon
        screen.findViewById<ImageView>(R.id.ivGoWork).press()
        val along = flown(3).map { alongLeg(route[0], route[1], it) }
        assertTrue(along.last() > along.first())
        // The flown track is drawn on the map.
        val drawn = BoardView::class.java.getDeclaredField("extras").apply { isAccessible = true }.get(screen.canvas) as Map<*, *>
        assertTrue(waitFor { drawn.keys.any { (it as String).startsWith("track") } })
    }

    @Test
    fun hoverLeavesABreakPointThatTheFlightAfterReturningHomeResumesFrom() {
        val screen = openWorkScreen()
        val route = uploadRoute(screen)
        drone.lat = route[0].lat; drone.lon = route[0].lon
        screen.findViewById<ImageView>(R.id.ivGoWork).press()
        flown(3)
        // Hovering interrupts the work: the drone reports where, and the screen marks it.
        screen.findViewById<ImageView>(R.id.ivHover).press()
        assertTrue(waitFor { DroneModel.breakPoint().value != null })
        val bk = DroneModel.breakPoint().value!!
        assertEquals(2, bk.index.toInt())

        // Return home: the drone flies home (where it armed), lands and disarms.
        screen.findViewById<ImageView>(R.id.ivGoHome).press()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).press()
        assertTrue(waitFor { !drone.armed && DroneModel.imuInfo.value?.armState?.toInt() == 0 })
        assertEquals(route[0].lat, drone.lat, 1e-6)
        assertEquals(route[0].lon, drone.lon, 1e-6)
        // The sortie ended as the drone disarmed: the work screen lists what its file recorded.
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is MessageListDialog })
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Sortie", info.findViewById<TextView>(R.id.tv_task_info_msg).text.toString())
        val rows = info.findViewById<ViewGroup>(R.id.ll_task_contents)
        assertEquals(4, rows.childCount)
        assertEquals("Drone", rows.getChildAt(0).findViewById<TextView>(R.id.tv_task_info_msg).text.toString())
        assertEquals(DroneModel.currentDrone()!!.serial.replace('-', '_'), rows.getChildAt(0).findViewById<TextView>(R.id.tv_rows_value).text.toString())
        info.findViewById<View>(R.id.tv_dialog_right).press()

        // The break point's mark, tapped and confirmed, goes to the drone after the route on the next upload.
        val surface = screen.findViewById<ViewGroup>(R.id.mapBox).getChildAt(0)
        // Zoomed in on the mark: the field's corner labels stand beside it.
        screen.canvas.setCenterZoom(bk.latitude, bk.longitude, 21f)
        val pin = screen.canvas.toPixelPoint(bk.latitude, bk.longitude)
        val t = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x.toFloat(), pin.y.toFloat() - 10f, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x.toFloat(), pin.y.toFloat() - 10f, 0))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.I1).press()
        uploadRoute(screen)
        assertEquals(bk.latitude, drone.resume!![0], 1e-6)

        // Work goes on from the break point: the drone flies from home straight there, bound for the waypoint it was
        // flying to, not for the route's start.
        screen.findViewById<ImageView>(R.id.ivGoWork).press()
        val toBreak = flown(3).map { alongLeg(route[0], LatLng2(bk.latitude, bk.longitude), it) }
        assertTrue(toBreak.last() > toBreak.first())
        assertEquals(2, DroneModel.imuInfo.value!!.routeState.toInt())
    }

    @Test
    fun naviPopupMovesTheRouteOffset() {
        val screen = openWorkScreen()
        // The navi popup moves the route's offset by 0.3 a press.
        screen.findViewById<View>(R.id.ivNavi).press()
        val navi = ShadowDialog.getLatestDialog()
        assertEquals("0.0", navi.findViewById<EditText>(R.id.etX).text.toString())
        navi.findViewById<View>(R.id.xPlus).press()
        assertEquals("0.3", navi.findViewById<EditText>(R.id.etX).text.toString())
        assertEquals("0.0", navi.findViewById<EditText>(R.id.etY).text.toString())
        navi.findViewById<View>(R.id.cancel).press()
        assertTrue(waitFor { !navi.isShowing })
    }

    @Test
    fun aSavedPlanWithNoRouteYetOpensTheWorkScreen() {
        val app = RuntimeEnvironment.getApplication()
        val proj = Projection(30.0, 120.0)
        val corners = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
        val field = Block(0, 0, "North field", arrayOf(corners.flatMap { listOf(it.lat, it.lon) }.toDoubleArray()), doubleArrayOf(), 9f, null, null, null)
        SessionState.networkAvailable = true
        runBlocking {
            AgsNet.uploadBlocks(listOf(field))
            AgsNet.uploadPlan(Plan(0, arrayOf(), 5f, 3f, 5f, 1f, 0, field.blockId, null))
        }

        val screen = Robolectric.buildActivity(FlightAutoActivity::class.java, Intent(app, FlightAutoActivity::class.java)).setup()
            .also { screen = it }.get()
        screen.canvas.stateLiveData.value = LatLng2(corners[2].lat, corners[2].lon)
        val list = screen.findViewById<ListView>(R.id.block_list)
        assertTrue(waitFor { list.adapter != null && list.adapter.count == 1 })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        screen.findViewById<ImageView>(R.id.start_work).press()
        // The field has a plan: choose its last plan.
        val choice = ShadowDialog.getLatestDialog()
        choice.findViewById<RadioGroup>(R.id.radioGroup).getChildAt(1).press()
        choice.findViewById<TextView>(R.id.btn_confirm).press()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WorkFragment })
    }

    /** Uploads the planned route from the work screen; the task ends with the route-uploaded voice once the drone has
     * acknowledged every waypoint. */
    private fun uploadRoute(screen: FlightAutoActivity): List<LatLng2> {
        val app = RuntimeEnvironment.getApplication()
        val route = PathConverter.parseSegments(DroneModel.plan().track)
        assertTrue(route.size >= 2)
        val voices = ArrayList<Any>()
        val voice = Observer<Any> { voices += it }
        EventBus.observeForever("voice", voice)
        screen.findViewById<ImageView>(R.id.ivUpload).press()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_confirm).press()
        assertTrue(waitFor { app.getString(R.string.voice_route_uploaded) in voices })
        EventBus.removeObserver("voice", voice)
        return route
    }

    /** The next [count] positions the drone reports while it flies the route. */
    private fun flown(count: Int): List<Pair<Double, Double>> {
        val seen = ArrayList<Pair<Double, Double>>()
        val before = DroneModel.imuInfo.value?.let { it.latitude to it.longitude }
        assertTrue(waitFor {
            val at = DroneModel.imuInfo.value?.takeIf { it.routeState.toInt() > 0 }?.let { it.latitude to it.longitude }
            if (at != null && at != before && at != seen.lastOrNull()) seen += at
            seen.size >= count
        })
        return seen
    }

    /** How far along the leg [a]..[b] a position lies (0 at a, 1 at b); it must lie on the leg's line. */
    private fun alongLeg(a: LatLng2, b: LatLng2, at: Pair<Double, Double>): Double {
        val proj = Projection(a.lat, a.lon)
        val (pa, pb) = proj.toLocalXY(a.lat, a.lon) to proj.toLocalXY(b.lat, b.lon)
        val p = proj.toLocalXY(at.first, at.second)
        val t = ((p.x - pa.x) * (pb.x - pa.x) + (p.y - pa.y) * (pb.y - pa.y)) / ((pb.x - pa.x).pow(2) + (pb.y - pa.y).pow(2))
        assertEquals(0.0, hypot(pa.x + t * (pb.x - pa.x) - p.x, pa.y + t * (pb.y - pa.y) - p.y), 0.5)
        return t
    }

    private fun openWorkScreen(): FlightAutoActivity {
        val app = RuntimeEnvironment.getApplication()
        val proj = Projection(30.0, 120.0)
        val corners = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
        val ring = corners.flatMap { listOf(it.lat, it.lon) }.toDoubleArray()
        SessionState.networkAvailable = true
        runBlocking { AgsNet.uploadBlocks(listOf(Block(0, 0, "North field", arrayOf(ring), doubleArrayOf(), 9f, null, null, null))) }

        val screen = Robolectric.buildActivity(FlightAutoActivity::class.java, Intent(app, FlightAutoActivity::class.java)).setup()
            .also { screen = it }.get()
        screen.canvas.stateLiveData.value = LatLng2(corners[2].lat, corners[2].lon)
        val list = screen.findViewById<ListView>(R.id.block_list)
        assertTrue(waitFor { list.adapter != null && list.adapter.count == 1 })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        screen.findViewById<ImageView>(R.id.start_work).press()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PlanFragment })
        val upload = screen.findViewById<ImageView>(R.id.btn_upload)
        assertTrue(waitFor { upload.isEnabled })
        // The planner saves the plan and hands over to the work screen.
        upload.press()
        assertTrue(waitFor { screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is WorkFragment })
        return screen
    }
}
