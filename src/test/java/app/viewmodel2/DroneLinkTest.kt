package app.viewmodel2

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.config2.DevicePrefs
import app.device.DeviceBase
import app.device.DeviceFeatures
import app.gps.TrackPoint
import app.protocol.PairRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInDrone
import java.time.Duration

/** The link the app picks (under Robolectric the UDP telemetry link) against the stand-in drone on loopback. */
@RunWith(RobolectricTestRunner::class)
class DroneLinkTest {
    private lateinit var drone: StandInDrone
    private lateinit var link: DeviceBase

    @Before
    fun connect() {
        // AgsApp has opened the handset's link with its saved settings; it is closed (its UDP
        // socket freed) before the link to the stand-in is opened
        DroneModel.disconnectController()
        Thread.sleep(200)
        drone = StandInDrone(14560, 14550).start()
        val context = RuntimeEnvironment.getApplication()
        DevicePrefs(context).apply { linkAddress = "127.0.0.1"; linkPort = 14560 }
        link = DeviceFeatures.createController(DroneModel)
        DroneModel.controller = link
        DroneModel.startSessionAlt(context)
        waitFor { DroneModel.isConnected }
    }

    @After
    fun disconnect() {
        DroneModel.disconnectController()
        drone.stop()
        Thread.sleep(200)
        // DroneModel outlives the test: a LiveData post left pending in the looper would block that
        // LiveData's later posts, so the link's last posts are delivered now
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun linkStateGoesToConnected() {
        assertEquals(true, DroneModel.droneConnectedLiveData.value)
        assertTrue(waitFor { DroneModel.versionInfoData.value?.serial == "SN-STANDIN-000000001" })
    }

    @Test
    fun writtenParameterReadsBackChanged() {
        DroneModel.activeDroneSession!!.setPair(5, 123)
        assertTrue(waitFor { DroneModel.abstractLiveData.value?.getInt(5) == 123 })
        assertEquals(12.3f, DroneModel.abstractLiveData.value!!.getFloat(5), 0.001f)
    }

    @Test
    fun routeUploadsWithProgressToCompletion() {
        val progress = java.util.Collections.synchronizedList(mutableListOf<PairRecord>())
        val session = DroneModel.activeDroneSession!!
        session.addStatusListener { r: Any -> if (r is PairRecord) progress.add(r) }
        val points = (0 until 4).map { TrackPoint(30.0 + it * 0.0001, 120.0, false, 0) }
        session.callCommand("upload_route", points, 5f)
        assertTrue(waitFor { progress.lastOrNull()?.let { it.first == 4 && it.second == 4 } == true })
        assertEquals(listOf(1, 2, 3, 4), progress.map { it.first })
        assertEquals(listOf(1, 2, 3, 4), drone.waypoints.keys.toList())
    }

    @Test
    fun takeoffChangesReportedStatus() {
        // a status sent on this test's link, not one left from an earlier test
        val stale = DroneModel.imuInfo.value
        assertTrue(waitFor { DroneModel.imuInfo.value.let { it != null && it !== stale } })
        assertEquals(0, DroneModel.imuInfo.value!!.armState.toInt())
        DroneModel.activeDroneSession!!.takeOff()
        assertTrue(waitFor { DroneModel.imuInfo.value!!.let { it.armState.toInt() == 1 && it.height > 0f } })
    }
}
