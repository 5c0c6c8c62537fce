/*
 * Hosts one video view, chosen by device model and brand, in a black frame, with a bottom-left
 * label, a centred indicator and, on some models, a bottom-right light button on top. setMode
 * switches between two camera modes or sends a light command by inspecting the first child, so the
 * video view must stay child 0. onLayout fits the video to the stored aspect ratio and sizes the
 * indicator from the fitted height. The video number selects the stream for the view types that
 * accept one.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.config2.AppConfig
import app.config2.DevicePrefs
import app.device.DeviceFeatures
import app.format.dpToPx
import app.ids.ResourceIds
import app.ids.StringIds
import app.ui.param.CenterView
import app.ui.param.H12Controller
import app.ui.param.LedToggleController
import app.ui.param.UsbDeviceController
import app.ui.param.VideoTextureView
import res.DrawableIds
import rtsp.RtspVideoView
import java.io.File

class VideoFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private lateinit var label: TextView
    private var videoPath: String? = null

    /**
     * Always the first child added, which setMode reaches through getChildAt(0).
     */
    private lateinit var video: View
    private lateinit var center: CenterView
    private var aspectRatio = 16f / 9
    /**
     * Either "fpv" or "camera2"; the light command never changes it.
     */
    private var mode = "fpv"
    private var videoNumber: Int = 1

    init {
        setupViews(context)
    }

    private fun setupViews(context: Context) {
        // Added before any other child so that it sits at index 0 for setMode.
        video = createVideoView(context)
        addView(video)
        if (isDualCameraModel) {
            addLightButton()
        }
        setBackgroundColor(Color.BLACK)

        label = TextView(context)
        val lytLabel = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lytLabel.gravity = Gravity.START or Gravity.BOTTOM
        lytLabel.setMargins(context.dpToPx(30f), 0, 0, context.dpToPx(3f))
        label.layoutParams = lytLabel
        this.addView(label)

        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        label.setTextColor(Color.WHITE)
        // This is null when external storage is unavailable, and videoPath then stays null.
        val dir: File? = context.getExternalFilesDir("photo")
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdir()
            }
        }

        videoPath = dir?.path
        // Added last, so it draws above the video and the label.
        center = CenterView(context)
        addView(center)
    }

    private fun toggleMode() {
        when (mode) {
            "fpv" -> setMode("camera2")
            "camera2" -> setMode("fpv")
        }
    }

    /**
     * True for two listed models, and for the generic phone model only when it has one specific
     * brand. It decides whether the light button is added.
     */
    private val isDualCameraModel: Boolean
        get() = when (DeviceFeatures.model) {
            "H12", "H12Pro" -> true
            "PHONE" -> DeviceFeatures.brand == "galbedex"
            else -> false
        }

    private fun addLightButton() {
        val lightButton = ImageView(context)
        lightButton.setImageResource(DrawableIds.lightIcon)
        val lightButtonLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lightButtonLp.gravity = Gravity.RIGHT or Gravity.BOTTOM
        lightButtonLp.bottomMargin = context.dpToPx(5f)
        lightButtonLp.rightMargin = context.dpToPx(5f)
        lightButton.layoutParams = lightButtonLp
        addView(lightButton)
        lightButton.setOnClickListener { v: View? ->
            setMode("light")
        }
    }

    /**
     * A non-blank stored RTSP URL overrides both defaults, and the video number then has no
     * effect. Otherwise number 1 picks the first default and any other number picks the second.
     */
    private val videoH12ProUrl: String
        get() {
            val prefs = DevicePrefs(context)

            val url107 =
                if (prefs.rtspUrl.isBlank()) "rtsp://192.168.144.107:554/stream=0" else prefs.rtspUrl
            val url108 =
                if (prefs.rtspUrl.isBlank()) "rtsp://192.168.144.108:554/stream=0" else prefs.rtspUrl

            return if (videoNumber != 1) url108 else url107
        }

    /**
     * Picks the view by model. For models not listed, the brand chooses between a USB controller
     * and a texture view. The RTSP models use the stored URL when it is not blank, and a fixed
     * default otherwise.
     */
    private fun createVideoView(context: Context): View {
        val prefs = DevicePrefs(context)

        val devModel = DeviceFeatures.model
        return when (devModel) {
            "H12" -> H12Controller(context)
            "H16" -> {
                RtspVideoView(context).apply {
                    setUrl(if (prefs.rtspUrl.isBlank()) "rtsp://192.168.0.10:8554/H264Video" else prefs.rtspUrl)
                }
            }

            "AK28", "MK15" -> {
                VideoTextureView(context).apply {
                    setLogEnabled(AppConfig(context).siyiVideoLog == 1)
                }
            }

            "TSS1" -> {
                RtspVideoView(context).apply {
                    setUrl(if (prefs.rtspUrl.isBlank()) "rtsp://192.168.199.18/" else prefs.rtspUrl)
                }
            }

            "H12Pro" -> LedToggleController(context, videoH12ProUrl)

            else -> when {
                DeviceFeatures.brand == "galbedex" -> UsbDeviceController(context)
                else -> VideoTextureView(context).apply {
                    setLogEnabled(AppConfig(context).siyiVideoLog == 1)
                }
            }
        }
    }

    /**
     * Asking for the current camera mode returns early and touches neither the view nor the label.
     * Because mode starts as "fpv", a first setMode("fpv") does nothing. Other video view types
     * get no switch call, but the label still changes.
     */
    fun setMode(cmd: String) {
        when (cmd) {
            "fpv" -> {
                if (mode == "fpv") {
                    return
                }

                mode = "fpv"

                when (val vv = getChildAt(0)) {
                    is H12Controller -> vv.switchCamera(0)
                    is UsbDeviceController -> vv.switchCameraMode(0)
                    else -> {
                    }
                }

                label.text = context.getString(StringIds.fpvModeLabel)
            }


            "camera2" -> {
                if (mode == "camera2") {
                    return
                }

                mode = "camera2"

                when (val vv = getChildAt(0)) {
                    is H12Controller -> vv.switchCamera(1)
                    is UsbDeviceController -> vv.switchCameraMode(1)
                    else -> {
                    }
                }

                label.text = context.getString(StringIds.cameraModeLabel)
            }

            "light" -> {
                // Acts on the video view without changing mode or the label; each view type
                // handles the call in its own way.
                when (val vv = getChildAt(0)) {
                    is H12Controller -> vv.stopControl()
                    is LedToggleController -> vv.toggleLed()
                    is UsbDeviceController -> vv.stopStreaming()
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Places the mode icon at the bottom-start corner, the same corner as the label, and sets the
     * label to the fpv text.
     */
    fun addModeButton() {
        val mode = ImageView(context)
        mode.setImageResource(ResourceIds.modeIcon)
        val btnModeLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        btnModeLp.gravity = Gravity.START or Gravity.BOTTOM
        mode.layoutParams = btnModeLp
        addView(mode)
        mode.setOnClickListener { v: View? ->
            toggleMode()
        }

        label.text = context.getString(StringIds.fpvModeLabel)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Refitting runs only when the bounds have changed, so an aspect ratio set later takes
        // effect at the next size change.
        if (!changed) {
            return
        }

        val width = right - left
        val height = bottom - top

        // fit the video into the frame while keeping its aspect ratio
        var dw = width
        var dh = height
        // When the frame is wider than the ratio, the height is kept and the width narrowed:
        // 1000x400 with 16/9 gives dw = 711 and dh = 400. Otherwise the width is kept and the
        // height reduced.
        if (width.toFloat() / height > aspectRatio) {
            dw = (dh * aspectRatio).toInt()
        } else {
            dh = (dw / aspectRatio).toInt()
        }

        var lytParams = LayoutParams(dw, dh)
        lytParams.gravity = Gravity.CENTER
        video.layoutParams = lytParams

        // The indicator's size follows the fitted height: dh = 400 gives 100 x 66.
        lytParams = LayoutParams(dh / 4, dh / 6)
        lytParams.gravity = Gravity.CENTER
        center.layoutParams = lytParams
    }

    /**
     * Only stores the ratio; no relayout is requested here.
     */
    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
    }

    fun setLabel(text: String) {
        label.text = text
    }

    fun setRoll(roll: Int) {
        // Passes the roll value on to the indicator's setYaw.
        center.setYaw(roll)
    }

    /**
     * Forwards the number to texture views and rebuilds the stream URL for the LED-toggle
     * controller. Other view types only keep it for later URL lookups.
     */
    fun setVideoNumber(number: Int) {
        videoNumber = number
        if (video is VideoTextureView) {
            (video as VideoTextureView).setSiYiVideoNum(videoNumber)
        }
        if (video is LedToggleController) {
            (video as LedToggleController).setHUrl(videoH12ProUrl)
        }
    }
}
