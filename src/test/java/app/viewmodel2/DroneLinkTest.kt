/*
 * Exercises the app's drone link end to end against StandInDrone on loopback. It covers the
 * connected state and version, a parameter write read back, a route upload with progress, takeoff,
 * and the position source. It also covers the simulator position, NTRIP and qx corrections
 * forwarded to the drone, an NTRIP login error, and a radio signal reply. connect opens the link
 * before each test and disconnect closes it after, so every test gets a fresh link. DroneModel's
 * live data is shared, though, and may still hold values from an earlier test. Conditions are
 * awaited with waitWithTimers and its Boolean result is asserted.
 */
package app.viewmodel2

import android.widget.TextView
import app.ags.net.AgsNet
import app.config2.ParamStore
import app.connection.BaseConnection
import app.device.DeviceBase
import app.gps.TrackPoint
import app.ids.SessionState
import app.log.QxHelper
import app.protocol.PairRecord
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.StandInLink.waitWithTimers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInCaster
import standin.StandInDrone

/** The link the app picks (under Robolectric the UDP telemetry link) against the stand-in drone on loopback. */
@RunWith(RobolectricTestRunner::class)
class DroneLinkTest {
    private lateinit var drone: StandInDrone
    private lateinit var link: DeviceBase

    @Before
    fun connect() {
        drone = StandInLink.connect()
        // controller must be non-null once connect returns, or the setup fails here.
        link = DroneModel.controller!!
    }

    @After
    fun disconnect() {
        StandInLink.disconnect(drone)
    }

    @Test
    fun linkStateGoesToConnected() {
        assertEquals(true, DroneModel.droneConnectedLiveData.value)
        // The serial comes from the drone's version reply, so seeing it shows data flowing both
        // ways on the link.
        assertTrue(waitWithTimers { DroneModel.versionInfoData.value?.serial == "SN-STANDIN-000000001" })
    }

    @Test
    fun writtenParameterReadsBackChanged() {
        // setPair writes the raw value 123 to key 5. The table read back must show it, and
        // getFloat scales key 5 by a tenth to 12.3.
        DroneModel.activeDroneSession!!.setPair(5, 123)
        assertTrue(waitWithTimers { DroneModel.paramLiveData.value?.getInt(5) == 123 })
        assertEquals(12.3f, DroneModel.paramLiveData.value!!.getFloat(5), 0.001f)
    }

    @Test
    fun routeUploadsWithProgressToCompletion() {
        val progress = java.util.Collections.synchronizedList(mutableListOf<PairRecord>())
        val session = DroneModel.activeDroneSession!!
        // The session's status listener receives progress as PairRecord values of (acknowledged
        // waypoint, total).
        session.addStatusListener { r: Any -> if (r is PairRecord) progress.add(r) }
        val points = (0 until 4).map { TrackPoint(30.0 + it * 0.0001, 120.0, false, 0) }
        session.callCommand("upload_route", points, 5f)
        assertTrue(waitWithTimers { progress.lastOrNull()?.let { it.first == 4 && it.second == 4 } == true })
        // One record per waypoint, in order, with no repeats.
        assertEquals(listOf(1, 2, 3, 4), progress.map { it.first })
        assertEquals(listOf(1, 2, 3, 4), drone.waypoints.keys.toList())
    }

    @Test
    fun takeoffChangesReportedStatus() {
        // a status sent on this test's link, not one left from an earlier test
        val stale = DroneModel.imuInfo.value
        // Comparing by identity with the value held before waiting ensures a new status object
        // arrived on this link.
        assertTrue(waitWithTimers { DroneModel.imuInfo.value.let { it != null && it !== stale } })
        assertEquals(0, DroneModel.imuInfo.value!!.armState.toInt())
        DroneModel.activeDroneSession!!.takeOff()
        // After takeOff, the reported status must show the drone armed with a height above zero.
        assertTrue(waitWithTimers { DroneModel.imuInfo.value!!.let { it.armState.toInt() == 1 && it.height > 0f } })
    }

    @Test
    fun droneStatusIsThePositionSource() {
        val context = RuntimeEnvironment.getApplication()
        // Choosing the drone as the source before switchSource makes PositionViewModel take its
        // fix from the drone's status.
        ParamStore(context).sourceType = "drone"
        val positions = PositionViewModel(context).apply { switchSource() }
        assertTrue(waitWithTimers { positions.position.value != null })
        // the stand-in's status: 30°N 120°E, 12 satellites, GPS state 3 (a type 2 fix)
        val fix = positions.position.value!!
        assertEquals(30.0, fix.lat, 1e-6)
        assertEquals(120.0, fix.lon, 1e-6)
        assertEquals(2, fix.fixQuality)
        assertEquals(12, fix.info.svNum)
    }

    @Test
    fun simulatorPositionLeavesTheAuxStartPoint() {
        val session = DroneModel.activeDroneSession!!
        session.startHelper(1, app.data.GeoUtils.LatLng2(30.001, 120.001))
        // the position screen's tap on the map
        session.setLatLng(30.002, 120.002)
        // Once the drone holds two locations, entry 1 must still carry the aux start latitude
        // 30.001, not the tapped 30.002.
        assertTrue(waitWithTimers { drone.locations.size == 2 })
        assertEquals(30.001, drone.locations[1]!![0], 1e-6)
    }

    @Test
    fun ntripCorrectionsArriveAtTheDrone() {
        val caster = StandInCaster().start()
        // Opens an NTRIP session to the local caster with its mount point and credentials. What
        // the caster sends must reach the drone in correction frames.
        DroneModel.connectServer("127.0.0.1", caster.port, caster.mount, caster.user, caster.pass)
        // the first RTCM message (25 bytes) as the caster sent it, out of the drone's correction frames
        assertTrue(waitWithTimers { drone.rtcm.size() >= 25 })
        // Only the first 25 bytes are compared, so the drone's buffer must begin with exactly what
        // the caster sent.
        assertArrayEquals(caster.sent.toByteArray().copyOf(25), drone.rtcm.toByteArray().copyOf(25))
        caster.stop()
        // Stopping the caster must leave RtkSourceManager disconnected.
        assertTrue(waitWithTimers { !RtkSourceManager.isConnected })
    }

    @Test
    fun qxAccountOfTheControllerStartsItsCorrectionsToTheDrone() {
        val cloud = StandInCloud()
        // the account the controller page activates for the controller's product number, which the page then asks for
        assertNull(runBlocking { AgsNet.activateQxDevice("PN-0001") })
        DroneModel.requestQxAuth("PN-0001")
        // the qx account's station message (RTCM 1005) reaches the drone
        val rtcm1005 = byteArrayOf(0xD3.toByte(), 0x00, 0x13, 0x3E, 0xD0.toByte())
        assertTrue(waitWithTimers { drone.rtcm.size() >= rtcm1005.size })
        // The drone's correction buffer must start with exactly these bytes, and the live source
        // type must read qx.
        assertArrayEquals(rtcm1005, drone.rtcm.toByteArray().copyOf(rtcm1005.size))
        assertEquals("qx", RtkSourceManager.sourceTypeLive.value)
        // the qx source outlives the test (RtkSourceManager keeps it): it is closed for the next tests
        (RtkSourceManager::class.java.getDeclaredField("source").apply { isAccessible = true }.get(RtkSourceManager) as BaseConnection).close()
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun ntripWrongPasswordIsShown() {
        val caster = StandInCaster().start()
        DroneModel.connectServer("127.0.0.1", caster.port, caster.mount, caster.user, "wrong")
        // Waits for both the error and the disconnect, so the status shown below is the final one.
        assertTrue(waitWithTimers { DroneModel.qxInfoData.value?.error != null && !RtkSourceManager.isConnected })
        val context = RuntimeEnvironment.getApplication()
        val text = TextView(context).also { QxHelper.showQxStatus(context, it, DroneModel.qxInfoData.value!!) }.text
        // showQxStatus puts the error into the TextView, and with the wrong password it reads as
        // the caster's refusal line.
        assertEquals("401 Unauthorized", text.toString())
        caster.stop()
    }

    @Test
    fun signalReplyWithNumbersGivesTheSignalLevel() {
        // a TSS1 handset's radio answers its GLRS query with numbers
        val values = mutableListOf<Pair<String, Any>>()
        // MessageParser reports each key and value it extracts through this callback.
        val parser = app.device.MessageParser { key, value -> values.add(key to value) }
        val reply = "GLRS {\"rssi0\":70,\"rssi1\":80}\r\n".toByteArray()
        parser.feed(reply, reply.size)
        // From rssi0 70 and rssi1 80, the parser reports a single rssi value of 40 and nothing
        // else.
        assertEquals(listOf<Pair<String, Any>>("rssi" to 40), values)
    }
}
