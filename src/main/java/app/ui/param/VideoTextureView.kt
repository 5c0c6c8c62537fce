/*
 * Renders video from ConnectionManager onto this TextureView. When the surface texture becomes
 * available, it wraps the texture in a Surface, applies decode and log settings, and connects. On
 * the MK15 model, connecting also sets two wireless RTSP URLs. The surface is then handed to the
 * manager as its first or second surface, depending on videoNum. Connection callbacks are moved to
 * the main thread through a handler that holds only a weak reference, and each connect hands the
 * surface over again. On destroy the surface is withdrawn, the manager released and pending
 * messages dropped.
 */
package app.ui.param

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface
import android.view.TextureView
import app.device.DeviceFeatures
import com.selrevio.imagetransmission.config.SettingsConfig
import com.selrevio.imagetransmission.connection.ConnectionListener
import com.selrevio.imagetransmission.connection.ConnectionManager
import com.selrevio.imagetransmission.log.Logcat
import java.lang.ref.WeakReference

class VideoTextureView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener, ConnectionListener {

    private lateinit var surface: Surface
    private lateinit var connectionManager: ConnectionManager

    private val handler: VideoMessageHandler = VideoMessageHandler(this)
    /**
     * Chooses the manager slot that receives the surface: 1 is the first, 2 the second, and any
     * other value hands nothing over. It must be set through setSiYiVideoNum before the surface
     * becomes available.
     */
    private var videoNum = 1
    /**
     * Read only in configureSettings, so a change after the surface is available has no effect
     * until the next connect.
     */
    private var logEnabled = false

    init {
        registerSurfaceListener()
    }

    private fun registerSurfaceListener() {
        this.setSurfaceTextureListener(this)
    }

    private fun connect() {
        val context = this.context
        configureSettings(context)
        connectionManager = ConnectionManager.getInstance(context)
        connectionManager.setConnectionListener(this)

        // MK15: set the wireless RTSP URLs before checking the connection.
        if (DeviceFeatures.current.model == "MK15") {
            val leftUrl = "rtsp://192.168.144.25:8554/main.264"
            val rightUrl = "rtsp://192.168.144.26:8554/main.264"
            connectionManager.setWirelessUrl(leftUrl, rightUrl)
        }
        connectionManager.checkConnectWithIntent(null)
    }

    private fun configureSettings(context: Context) {
        SettingsConfig.setDecodeType(context, 0)
        if (logEnabled) {
            SettingsConfig.setLogEnable(true)
            Logcat.setWriteLogEnabled(true)
        }
    }

    private fun notifySurfaceState(state: Int) {
        // Only state 100, a connection, re-sends the surface; state 101, a disconnection, arrives
        // here but does nothing.
        if (state == 100) {
            if (videoNum == 1) {
                connectionManager.notifySurfaceCreate(surface)
            } else if (videoNum == 2) {
                connectionManager.notifySecondSurfaceCreate(surface)
            }
        }
    }

    /**
     * Call this method to enable debug logs if you need.
     */
    fun setLogEnabled(enabled: Boolean) {
        this.logEnabled = enabled
    }

    override fun onConnected(i: Int) {
        // Drops any still-pending connect message, so a burst of connect callbacks results in one
        // surface hand-off.
        handler.removeMessages(100)
        val msg = handler.obtainMessage(100, i)
        msg.sendToTarget()
    }

    override fun onDisconnected(i: Int) {
        handler.removeMessages(101)
        val msg = handler.obtainMessage(101, i)
        msg.sendToTarget()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        Log.d("jdoe", "surface created")
        surface = Surface(texture)
        // connect must run first because connectionManager is lateinit and is assigned there.
        connect()
        if (videoNum == 1) {
            connectionManager.notifySurfaceCreate(surface)
        } else if (videoNum == 2) {
            connectionManager.notifySecondSurfaceCreate(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        Log.d("jdoe", "surface changed, ${width}x${height}")
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        Log.d("jdoe", "surface destroyed")
        if (videoNum == 1) {
            connectionManager.notifySurfaceDestroy(surface)
        } else if (videoNum == 2) {
            connectionManager.notifySecondSurfaceDestroy(surface)
        }
        connectionManager.release()
        // Clearing the queue stops a pending connect message from running notifySurfaceState with
        // a surface that is being released.
        handler.removeCallbacksAndMessages(null)
        surface.release()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {

    }

    fun setSiYiVideoNum(videoNum: Int) {
        this.videoNum = videoNum
    }

    private class VideoMessageHandler(ref: VideoTextureView) : Handler(Looper.getMainLooper()) {
        /**
         * The weak reference lets the view be collected while messages are still queued;
         * handleMessage then does nothing.
         */
        private val videoTextureView: WeakReference<VideoTextureView> = WeakReference(ref)

        override fun handleMessage(msg: Message) {
            val videoTextureView = videoTextureView.get() ?: return
            when (msg.what) {
                100 -> videoTextureView.notifySurfaceState(msg.what)
                101 -> videoTextureView.notifySurfaceState(msg.what)
            }
        }

    }

}
