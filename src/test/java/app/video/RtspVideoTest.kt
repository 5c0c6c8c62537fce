/*
 * Tests several video paths. It covers the manual flight screen's RTSP view fed from a local
 * StandInRtspServer, RTSPClient's statuses on a malformed reply, and RtspVideoView dropping its
 * retry once closed. It also covers YuvConverter's chroma reordering and the three-second watchdog
 * of the wireless RTSP client. Each test gets a fresh server on a free port from startServer.
 * stopServer stops it and drains the main looper, so no posted task runs into the next test.
 * Network work runs on other threads, so waitFor alternates between advancing the main looper and
 * sleeping until a condition holds.
 */
package app.video

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import app.config2.AppConfig
import app.config2.DevicePrefs
import app.ids.SessionState
import app.rtsp.SimpleRtspClient
import app.rtsp.WirelessClient
import app.ui.param.LedToggleController
import app.yuv.YuvConverter
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.FlightManualActivity
import com.ixdenix.ags.view.activity.MainActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.widget.VideoFrame
import com.ixdenix.jni.RTSPClient
import com.selrevio.imagetransmission.connection.ConnectionListener
import com.selrevio.imagetransmission.contract.parser.WirelessRCParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import rtsp.RtspVideoView
import standin.StandInRtspServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RtspVideoTest {
    private lateinit var server: StandInRtspServer

    @Before
    fun startServer() {
        // Port 0 leaves the choice of port to the system, and tests read it back with port().
        server = StandInRtspServer(0).start()
    }

    @After
    fun stopServer() {
        server.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to ten seconds of real time. Each round advances the paused main looper by 100
     * ms so delayed posts run, then sleeps 20 ms so background threads can progress. It returns
     * without failing on timeout, so each caller asserts the condition again.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun manualFlightTileShowsTheVideoFrameThatFramesFromTheSettingReach() {
        // every buffer the view's decoder takes in
        val fed = CopyOnWriteArrayList<Int>()
        // Registers an AVC decoder with ShadowMediaCodec whose input callback records each
        // buffer's size, then consumes the buffer by moving its position to the limit.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, _ ->
            fed.add(input.remaining())
            input.position(input.limit())
        })
        // Also lists an AVC codec with a 640x360 format and surface colour output, so a codec
        // lookup for that format finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 360))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val app = RuntimeEnvironment.getApplication()
        // The URL and the show-video setting are written before either screen is built.
        DevicePrefs(app).rtspUrl = "rtsp://127.0.0.1:${server.port()}/stream=0"
        AppConfig(app).setShowVideo(1)
        // signed in, the home screen's Manual flight tile opens the manual flight screen
        val cloud = StandInCloud()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.manual).press()
        // The manual screen is built from the intent the home screen started, so it receives the
        // same extras a real tap would give.
        val screen = Robolectric.buildActivity(FlightManualActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // its video frame picks its view by model: under Robolectric the H12Pro's RTSP view
        val frame = screen.findViewById<VideoFrame>(R.id.videoFrame1)
        assertTrue(frame.isShown)
        val view = frame.getChildAt(0) as LedToggleController
        // the platform calls this once the hardware-drawn TextureView has its surface
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)

        waitFor { fed.size >= 3 }
        // The server records request methods in order, and the session must have gone through the
        // full handshake. The first argument is the method list shown on failure.
        assertTrue(server.methods(), server.methods().startsWith("OPTIONS DESCRIBE SETUP PLAY"))
        assertTrue("frames reached the view's decoder: $fed", fed.size >= 3)
        // Destroying the surface and clearing the user and the cloud leaves nothing running for
        // later tests.
        view.onSurfaceTextureDestroyed(SurfaceTexture(0))
        SessionState.user = null
        cloud.stop()
    }

    /**
     * Records each status and counts frames. The copy-on-write list and atomic counter let the
     * client call back from its own thread.
     */
    private class StatusView(context: Context) : View(context), RTSPClient.Callback {
        val statuses = CopyOnWriteArrayList<Int>()
        val frames = AtomicInteger()
        override fun onStatus(status: Int) { statuses.add(status) }
        override fun onFrame(data: ByteArray, offset: Int, size: Int) { frames.incrementAndGet() }
    }

    @Test
    fun malformedReplyEndsTheSessionWithAnErrorStatus() {
        server.setMalformed(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = StatusView(activity)
        val client = RTSPClient(view)
        client.start("rtsp://127.0.0.1:${server.port()}/stream=0")

        waitFor { -1 in view.statuses }
        // Exactly two statuses arrive: 0 when the session starts, then -1 when the malformed reply
        // ends it.
        assertEquals(listOf(0, -1), view.statuses)
        // the reply was not taken for an answer: no DESCRIBE followed
        assertTrue(server.methods(), server.methods().startsWith("OPTIONS") && "DESCRIBE" !in server.methods())
        assertEquals(0, view.frames.get())
        client.close()
    }

    @Test
    fun aClosedVideoDoesNotReconnectLater() {
        server.setMalformed(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val statuses = CopyOnWriteArrayList<Int>()
        // Subclasses the view only to record each status before passing it on.
        val view = object : RtspVideoView(activity) {
            override fun onStatus(status: Int) { statuses.add(status); super.onStatus(status) }
        }
        view.setUrl("rtsp://127.0.0.1:${server.port()}/stream=0")
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        waitFor { -1 in statuses }
        assertEquals(listOf(0, -1), statuses)
        // the failed session asked for a retry in 5 s, but the video closes before that
        view.onSurfaceTextureDestroyed(SurfaceTexture(0))
        // The short sleep lets the closing session settle before the OPTIONS count is taken.
        Thread.sleep(300)
        val options = { server.methods().split(" ").count { it == "OPTIONS" } }
        val sent = options()
        // Ten seconds of looper time is well past the five-second retry. Each connection attempt
        // begins with OPTIONS, so the count must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        assertEquals(server.methods(), sent, options())
    }

    @Test
    fun i420ToNv21PutsVFirstInEachChromaPairAndI420ToNv12PutsUFirst() {
        // a 4x2 frame: 8 luma bytes, then a U plane and a V plane of 2 bytes each
        val i420 = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 0x10, 0x11, 0x20, 0x21)
        val out = ByteArray(i420.size)
        // For width 4 and height 2, each chroma plane holds (4/2)·(2/2) = 2 bytes. NV21
        // interleaves them V first, giving 0x20, 0x10, 0x21, 0x11 after the 8 luma bytes.
        YuvConverter.i420ToNv21(i420, out, 4, 2)
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 0x20, 0x10, 0x21, 0x11), out)
        // The same output array is reused, and NV12 overwrites every byte, this time U first.
        YuvConverter.i420ToNv12(i420, out, 4, 2)
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 0x10, 0x20, 0x11, 0x21), out)
    }

    @Test
    fun aWirelessStreamThatSendsNothingReportsItsDisconnectAfterThreeSeconds() {
        val disconnects = CopyOnWriteArrayList<Int>()
        val client = SimpleRtspClient(RuntimeEnvironment.getApplication(), "rtsp://127.0.0.1:${server.port()}/stream=0",
            object : ConnectionListener {
                override fun onConnected(connectionType: Int) {}
                override fun onDisconnected(connectionType: Int) { disconnects.add(connectionType) }
            })
        // the parser the client builds once its socket is up watches the channel on its own looper
        val parserField = WirelessClient::class.java.getDeclaredField("parser").apply { isAccessible = true }
        waitFor { parserField.get(client) != null }
        val watchdog = WirelessRCParser::class.java.getDeclaredField("watchdogThread")
            .apply { isAccessible = true }.get(parserField.get(client)) as HandlerThread
        // 2999 ms on the watchdog looper gives no disconnect. One more millisecond, reaching 3000
        // ms, reports one disconnect with connection type 2.
        shadowOf(watchdog.looper).idleFor(Duration.ofMillis(2999))
        assertEquals(listOf<Int>(), disconnects)
        shadowOf(watchdog.looper).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(2), disconnects)
        client.stop()
    }
}
