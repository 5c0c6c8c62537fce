/*
 * Feeds video arriving on a serial port into the video surface and sends camera commands back over
 * the same link. The port is opened and the ForwardingCallback built only once the surface is
 * ready, and the port is closed when the surface goes away. Received bytes go straight to
 * feedVideoData from offset 0.
 */
package app.ui.param

import android.content.Context
import android.util.Log
import app.data.LogFile
import serial.ForwardingCallback
import serial.SerialConnection

class H12Controller(ctx: Context) : VideoSurfaceBase(ctx), SerialConnection.SerialListener {

    private var lastDataTime: Long = 0
    private var lastLogTime: Long = 0
    private val serialLink = SerialConnection
        .builder("/dev/ttyHS0", 4_000_000)
        .fifoSize(8 * 1024)
        .build()

    private lateinit var control: ForwardingCallback

    override fun onOpened() = Unit

    override fun onDataReceived(bytes: ByteArray?, len: Int) {
        val now = System.currentTimeMillis()
        lastDataTime = now
        // Logging is throttled. With the last log at 1000 ms, data at 1400 ms is not logged, but
        // data at 1501 ms is. Because lastLogTime starts at 0, the first packet always logs.
        if (now - lastLogTime > 500) {
            lastLogTime = now
            LogFile.write("H12 ($len)")
        }
        bytes?.let { feedVideoData(it, 0, len) }
    }

    /**
     * control is lateinit, so calling this or stopControl before onSurfaceReady throws
     * UninitializedPropertyAccessException.
     */
    fun switchCamera(camera: Int) {
        if (camera == 1) {
            Log.d("VKProtocol", "switch2AttachedCamera")
            control.switchToAttachedCamera()
        } else {
            Log.d("VKProtocol", "switch2FrontCamera")
            control.switchToFrontCamera()
        }
    }

    fun stopControl() {
        control.stop()
    }

    override fun onSurfaceReady() {
        serialLink.setListener(this)
        serialLink.open()
        control = ForwardingCallback(serialLink)
    }

    override fun onSurfaceGone() {
        serialLink.close()
    }
}
