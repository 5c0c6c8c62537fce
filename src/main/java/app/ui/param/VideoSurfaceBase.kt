/*
 * Starts an H264Recorder, which reports back to this surface, and a once-a-second presence monitor
 * when the texture becomes available, and releases both when it is destroyed. Subclasses get
 * onSurfaceReady and onSurfaceGone hooks and push stream bytes through feedVideoData. Encoded
 * frames set hasVideo, which each monitor tick reads and clears to detect frames starting and
 * stopping.
 */
package app.ui.param

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.video.h264.H264Recorder
import com.galbedex.fpvlibrary.widget.GLHttpVideoSurface

abstract class VideoSurfaceBase(context: Context) :
    GLHttpVideoSurface(context),
    H264Recorder.RecorderListener {

    /**
     * Set by every encoded frame and cleared by each monitor tick, so it means a frame arrived
     * since the last tick.
     */
    var hasVideo: Boolean = false
    private var recorder: H264Recorder? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var presenceMonitor: VideoPresenceMonitor? = null

    init {
        this.initialize()
    }

    override fun onStarted() {
        super.resetView(mainHandler)
    }

    override fun onSizeChanged(width: Int, height: Int) {
        super.setAspectRatio(width, height, mainHandler)
    }

    fun initialize() {
        this.initView()
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        super.onSurfaceTextureAvailable(surface, width, height)

        recorder = H264Recorder().apply {
            setListener(this@VideoSurfaceBase)
        }

        recorder?.start3()
        presenceMonitor = VideoPresenceMonitor()

        onSurfaceReady()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // The hook runs before teardown, while recorder and monitor still exist; afterwards
        // feedVideoData does nothing.
        onSurfaceGone()

        recorder?.stop()
        recorder = null

        presenceMonitor?.cancel()
        presenceMonitor = null

        setPresence(false)
        return super.onSurfaceTextureDestroyed(surface)
    }

    abstract fun onSurfaceReady()
    abstract fun onSurfaceGone()

    override fun onEncodedFrame(data: ByteArray?, offset: Int, length: Int) {
        super.onEncodedFrame(data, offset, length)

        hasVideo = true
    }

    override fun onRecordFinished(path: String?) {
        Log.d("jdoe", "record stopped")
    }

    protected fun feedVideoData(h264: ByteArray, offset: Int, length: Int) {
        recorder?.feed(h264, offset, length)
    }

    override fun onSnapshotSaved(path: String?) {
        Log.d("jdoe", "image captured:" + path)

        val photoPath = path!!
        // The photo callback runs only once onPhotoPath has been assigned.
        if (::onPhotoPath.isInitialized) onPhotoPath(photoPath)
    }

    private lateinit var onPhotoPath: (String) -> Unit

    /**
     * Main-thread handler that checks once a second whether frames arrived
     * and reports changes in video presence.
     */
    private inner class VideoPresenceMonitor : Handler(Looper.getMainLooper()) {
        /**
         * True from the tick that first sees frames until a tick finds none.
         */
        private var hadVideo = false
        /**
         * Time the frames stopped; zero means nothing is pending, so a surface that never got
         * frames never reports a loss.
         */
        private var lastVideoTime = 0L
        private val messageWhat = 0x5417

        init {
            sendEmptyMessageDelayed(messageWhat, 1000)
        }

        fun cancel() {
            removeMessages(messageWhat)
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {
                val currentTime = System.currentTimeMillis()

                if (hadVideo) {
                    // Frames stopped: remember when
                    if (!hasVideo) {
                        hadVideo = false
                        lastVideoTime = currentTime
                    }
                } else {
                    // Report the loss only after 10s without frames
                    if (hasVideo) {
                        hadVideo = true
                        setPresence(true)
                    } else if (lastVideoTime > 0 && (currentTime - lastVideoTime) > 10000) {
                        setPresence(false)
                        lastVideoTime = 0
                    }
                }

                // Cleared after each check so the next tick sees only frames that arrived in
                // between.
                hasVideo = false
                sendEmptyMessageDelayed(messageWhat, 1000)
            }
        }
    }

    private fun setPresence(video: Boolean) {
    }
}
