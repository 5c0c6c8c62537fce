/*
 * Hosts RtkStationFragment in a bare BaseActivity and drives its view model. Serial strings fed to
 * onText are looked up as RTK accounts on the server. A Bluetooth base picked from the list is
 * then fed a device report frame through Robolectric's shadow socket, and pressing start streams
 * corrections back out through that socket. Setup builds StandInCloud, the host and the page;
 * teardown closes the source that RtkSourceManager holds and stops the cloud. The socket is
 * reached by reflection on private fields, so renaming any field in that chain breaks the test.
 */
package com.ixdenix.ags.view.fragment.settings

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.connection.BaseConnection
import app.viewmodel.BluetoothScanViewModel
import app.viewmodel2.RtkSourceManager
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import standin.StandInDrone
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The settings page of the Bluetooth RTK base: the RTK account the base's serial holds on the server. */
@RunWith(RobolectricTestRunner::class)
class RtkStationFragmentTest {
    /** A screen to hold the page, as SettingActivity holds its pages. */
    class Host : BaseActivity(R.layout.placeholder_screen)

    private lateinit var cloud: StandInCloud
    private lateinit var page: RtkStationFragment
    private lateinit var station: RtkStationFragment.RtkStationViewModel

    @Before
    fun open() {
        cloud = StandInCloud()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        page = RtkStationFragment()
        // commitNow attaches the page at once, so requireView and the view model can be used on
        // the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // Scoped to the page, so this is the view model instance the fragment itself uses.
        station = ViewModelProvider(page)[RtkStationFragment.RtkStationViewModel::class.java]
    }

    @After
    fun close() {
        // the qx source outlives the page (RtkSourceManager keeps it): it is closed for the next tests
        val source = RtkSourceManager::class.java.getDeclaredField("source").apply { isAccessible = true }
        (source.get(RtkSourceManager) as BaseConnection?)?.close()
        cloud.stop()
    }

    private fun text(id: Int) = page.requireView().findViewById<TextView>(id)

    @Test
    fun accountStateOfTheBaseIsShownIncludingNotFound() {
        // the base reports its serial (its product number) once connected
        station.onText("BS-UNKNOWN")
        // A serial with no activated device gives the not-found text.
        assertTrue(waitFor { text(R.id.qxinfo).text.toString() == "No RTK account for this device" })

        // Activating the serial first lets the next lookup find an account.
        assertNull(runBlocking { AgsNet.activateQxDevice("BS-0001") })
        station.onText("BS-0001")
        // Only the prefix is checked, not the expiry date itself.
        assertTrue(waitFor { text(R.id.qxinfo).text.startsWith("RTK account valid until: 20") })
        assertEquals(View.VISIBLE, text(R.id.qxinfo).visibility)
    }

    /** Field [name] of [o] (the page's base station client down to its Bluetooth socket). */
    private fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!

    @Test
    fun startHandsTheAccountsCorrectionsToTheBaseOverBluetooth() {
        // a base found by the scan (the scan itself needs the radio) is picked in the list
        val base = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The device goes into the scan view model directly, in the form the scan reports it.
        ViewModelProvider(page)[BluetoothScanViewModel::class.java].onDeviceFound(base)
        val list = page.requireView().findViewById<ListView>(R.id.device_list)
        assertTrue(waitFor { list.adapter.count == 1 })
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertTrue(waitFor { page.requireView().findViewById<View>(R.id.station_panel).visibility == View.VISIBLE })
        // Follows station.rtkClient.client.channel.socket to the BluetoothSocket, whose shadow's
        // input feeder and output sink take the place of the radio.
        val socket = field(field(field(field(station, "rtkClient"), "client"), "channel"), "socket") as BluetoothSocket
        val bt = Shadow.extract<ShadowBluetoothSocket>(socket)

        // the base reports itself (id 35): product, its number 900000003, revision 7, serial
        assertNull(runBlocking { AgsNet.activateQxDevice("900000003") })
        // The 139-byte little-endian body is filled exactly, because copyOf pads the strings with
        // zeros: 10+4+4+4+15+10+10+4+40+20+10+4+4 = 139.
        val body = ByteBuffer.allocate(139).order(ByteOrder.LITTLE_ENDIAN)
        body.put("BASE".toByteArray().copyOf(10)).putInt(900000003).putInt(7).putInt(0)
        body.put(ByteArray(15)).put("1.0".toByteArray().copyOf(10)).put("local".toByteArray().copyOf(10)).putInt(2026)
        body.put(ByteArray(40)).put("BS-SERIAL-0000000003".toByteArray()).put("1".toByteArray().copyOf(10)).putInt(0).putInt(1)
        // The frame is 6 header bytes, the 139-byte body and a 2-byte CRC, 147 bytes in all; bytes
        // 2 and 3 stay zero.
        val frame = ByteArray(139 + 8)
        frame[0] = 0xFE.toByte(); frame[1] = 139.toByte(); frame[4] = 3; frame[5] = 35
        System.arraycopy(body.array(), 0, frame, 6, 139)
        // The CRC16 covers header and body, bytes 0 to 144, and is stored low byte first at 145
        // and 146.
        val crc = StandInDrone.crc16(frame, 0, 139 + 6)
        frame[145] = crc.toByte(); frame[146] = (crc shr 8).toByte()
        // Bytes written to the feeder are what the page reads as coming from the base.
        bt.inputStreamFeeder.write(frame)
        assertTrue(waitFor { text(R.id.serial_text).text == "BS-SERIAL-0000000003" })
        assertEquals("BASE", text(R.id.product_text).text.toString())
        // The account lookup succeeds because the reported number 900000003 was activated above.
        assertTrue(waitFor { text(R.id.qxinfo).text.startsWith("RTK account valid until: 20") })

        // start: the account's corrections (RTCM 1005 frames) go out to the base
        text(R.id.btn_qx_start).press()
        // The stop button is visible as soon as start is pressed, before any data has gone out.
        assertEquals(View.VISIBLE, text(R.id.btn_qx_stop).visibility)
        val sent = ByteArrayOutputStream()
        val rtcm1005 = byteArrayOf(0xD3.toByte(), 0x00, 0x13, 0x3E, 0xD0.toByte(), 0x01)
        // Each poll drains what the page wrote to the socket into sent and searches all the bytes
        // so far for the frame start, so a match split across polls is still found.
        assertTrue(waitFor {
            val sink = bt.outputStreamSink
            if (sink.available() > 0) sent.write(ByteArray(sink.available()).also { sink.read(it) })
            sent.toByteArray().let { b -> (0..b.size - rtcm1005.size).any { i -> rtcm1005.indices.all { b[i + it] == rtcm1005[it] } } }
        })
        assertEquals("qx", RtkSourceManager.sourceTypeLive.value)

        text(R.id.btn_qx_stop).press()
        // Stop hides the stop button and shows start again.
        assertEquals(View.GONE, text(R.id.btn_qx_stop).visibility)
        assertEquals(View.VISIBLE, text(R.id.btn_qx_start).visibility)
    }
}
