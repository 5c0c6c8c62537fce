package com.ixdenix.ags

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.data.GeoUtils.LatLng2
import app.ids.SessionState
import app.ui.param.MapOverlayView
import app.viewmodel2.DroneModel
import com.ixdenix.ags.view.activity.FlightManualActivity
import com.ixdenix.ags.view.activity.SettingActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.StandInLink.waitWithTimers
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.activity.press
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInDrone
import stubserver.StubServer

/**
 * The program starts: Robolectric creates AgsApp from the manifest, the stand-in cloud server and drone run and
 * the app is pointed at them as AgsApp points it at its settings, then the manifest's launcher activity opens.
 * It prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(0)
    private lateinit var drone: StandInDrone

    @Before
    fun startStandIns() {
        server.start()
        AppConfig(app).server = "http://127.0.0.1:${server.port()}/api"
        AgsNet.init(app, AppConfig(app).server)
        drone = StandInLink.connect()
    }

    @After
    fun stop() {
        StandInLink.disconnect(drone)
        server.stop()
    }

    @Test
    fun homeScreenShowsItsTilesAndSignInComesFirst() {
        assertTrue(app is AgsApp)
        assertNull(SessionState.user)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(cls, launch).setup().get()
        assertTrue(waitWithTimers { DroneModel.isConnected })

        val ids = listOf(R.id.measure, R.id.manual, R.id.auto, R.id.setup, R.id.manage, R.id.mine, R.id.close)
        val tiles = ids.map { home.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        println("${home.javaClass.simpleName} (${app.javaClass.simpleName}; server ${AppConfig(app).server}, drone link " +
            "${if (DroneModel.isConnected) "connected" else "down"}, user ${SessionState.user?.userName ?: "none"}):")
        tiles.forEach { println("  [$it]") }
        assertEquals(listOf("Measure", "Manual flight", "Field work", "Drone settings", "Manage", "Me", "Quit"), tiles)

        // no one is signed in: a tile opens the login screen, which then goes on to the tile's screen
        home.findViewById<View>(R.id.manage).press()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("manage", next.getStringExtra("target"))
        assertEquals("pass", next.getStringExtra("type"))
        println("  Manage pressed -> ${next.component!!.shortClassName}")
    }

    @Test
    fun manualFlightTileShowsTheFlyingDroneOnTheMap() {
        // signed in, the tile opens its screen
        val cloud = StandInCloud()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        home.findViewById<View>(R.id.manual).press()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(FlightManualActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(FlightManualActivity::class.java, next).setup().get()

        // The drone takes off and flies north: the map's overlay follows its reported position.
        DroneModel.activeDroneSession!!.takeOff()
        assertTrue(waitWithTimers { drone.armed })
        drone.lat = 30.001
        val shown = MapOverlayView::class.java.getDeclaredField("dronePosition").apply { isAccessible = true }
        assertTrue(waitWithTimers { (shown.get(screen.droneCanvas) as LatLng2?)?.lat == 30.001 })
        SessionState.user = null
        cloud.stop()
    }

    @Test
    fun startCheckReadsTheFirmwareTableTheVersionsPageComparesWith() {
        // the newest firmware: flight controller 0 (the drone's patch), IMU 2 (the drone has revision 1)
        AppConfig(app).upgradeHost = "http://127.0.0.1:${server.port()}"
        server.addUpgrade("eft-all-firm.txt", mapOf("fcu" to 0, "imu" to 2))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // a first start: the user allows what it asks for, and its start check runs
        val asked = shadowOf(home).lastRequestedPermission
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertTrue(waitWithTimers { SessionState.latestImuFirmware == 2 })

        home.findViewById<View>(R.id.setup).press()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // the versions page's item (14) is on the second page of items
        shadowOf(Looper.getMainLooper()).idle()
        val pager = settings.get().findViewById<ViewPager2>(R.id.vpMain).apply { setCurrentItem(1, false) }
        shadowOf(Looper.getMainLooper()).idle()
        val panel = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView as ViewGroup
        (0 until panel.childCount).map { panel.getChildAt(it) }.first { it.id == 14 }.press()
        assertTrue(waitWithTimers { settings.get().findViewById<View>(R.id.standardVersionView)?.visibility == View.VISIBLE })
        assertEquals(View.GONE, settings.get().findViewById<View>(R.id.fmuStatusView).visibility)
        settings.pause().stop().destroy()
    }
}
