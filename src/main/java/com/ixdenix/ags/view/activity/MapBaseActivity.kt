/*
 * Hosts a map canvas and up to two video frames on one screen, and moves them between four layout
 * modes while per-drone LiveData observers keep the drone marker, home point, no-fly zone and
 * flight tracks on the map current. onCreate builds the canvas for the configured provider and
 * adds a map button and a drone overlay to the map container. It also wires the frame taps and
 * starts observing the drone list, the current IMU status and location warnings. Each new drone id
 * gets one DroneObservers instance, whose callbacks write shared fields such as dronePosition,
 * lastSendTime and trackCount; public methods such as moveDroneMarker and drawExtensionLine read
 * them back. Every layout change goes through setLayoutMode, which runs a small state machine and
 * then sets RelativeLayout params on the map box and both frames.
 */
package com.ixdenix.ags.view.activity

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import app.config2.AppConfig
import app.data.GeoUtils
import app.device.DeviceFeatures
import app.format.ContextUtils
import app.geometry.Point2
import app.guide.TrackRecorder
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.PathConverter
import app.protocol.Coords
import app.protocol.ExtendedStatus as ImuInfo
import app.protocol.ValueData as PosInfo
import app.protocol.Vector3
import app.protocol.VoiceWarnings
import app.ui.param.MapOverlayView
import app.viewmodel2.DroneModel
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.widget.VideoFrame
import app.map.BoardView
import app.map.create
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 地图页面基类
 *
 * 负责地图画布的初始化、地图/视频画面布局切换，
 * 以及无人机状态叠加层的管理。
 */
abstract class MapBaseActivity(layoutRes: Int, private val autoSelect: Boolean) : BaseActivity(layoutRes) {

    /** 地图画布组件 */
    lateinit var canvas: BoardView

    /** 地图按钮（视频画面放大时显示，点击隐藏地图） */
    private lateinit var mapbtn: ImageView

    /** 无人机状态叠加层 */
    lateinit var droneCanvas: MapOverlayView

    /** 无人机当前位置 */
    private var dronePosition: GeoUtils.LatLng2? = null

    /** 应用配置 */
    private lateinit var config: AppConfig

    /** 是否正在显示定位警告对话框，防止重复弹出 */
    private var dialogShown = false

    // ------------------------------------------------
    // 地图布局模式
    // ------------------------------------------------

    /**
     * 画面布局模式：0 隐藏视频，1 地图全屏，2 视频1放大，3 视频2放大
     */
    companion object {
        /**
         * These values are also the arguments setLayoutMode takes. Their order matters: from
         * MODE_NONE a request is accepted only if it lies in the range
         * MODE_MAP_FOCUS..MODE_DUAL_IMAGE.
         */
        private const val MODE_NONE = 0x00
        private const val MODE_MAP_FOCUS = 0x01
        private const val MODE_SINGLE_IMAGE = 0x02
        private const val MODE_DUAL_IMAGE = 0x03
    }

    /** 视频画面是否显示 */
    private var videoVisible = false

    /** 视频1当前使用的相机（0: fpv，1: camera2） */
    private var cameraIndex = 0

    /** 相机切换去抖计数器 */
    private var switchCounter = 0

    /** 地图跟随无人机开关 */
    private var gpsEnabled = false

    /** 按飞行方向自动切换相机开关 */
    private var cameraSwitchEnabled = false

    /** 上一次地图跟随居中的时间戳 */
    private var lastSendTime = 0L

    /** 已绘制轨迹的最大 ID */
    private var trackCount = 0

    /** 已绘制的中心点数量 */
    private var centerCount = 0

    /** 视频画面的原始边界 */
    private var frameRect: Rect? = null

    /** 当前布局模式 */
    private var layoutMode = MODE_MAP_FOCUS

    // ------------------------------------------------
    // 坐标 & 观察者状态
    // ------------------------------------------------

    /**
     * 经纬度与本地平面坐标之间的转换器
     */
    private val coordinateConverter = GeoUtils.Projection()

    /**
     * 视图缓存
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * 视频画面比例（宽除以高）
     */
    private var aspectRatio = 16f / 9f

    /** 横屏小窗默认宽度（dp） */
    private var landscapeWidth = 192f

    /** 横屏小窗默认高度（dp） */
    private val landscapeHeight = 108f

    /** 竖屏小窗默认宽度（dp） */
    private var portraitWidth = 160f

    /** 竖屏小窗默认高度（dp） */
    private val portraitHeight = 90f

    /** 已订阅的无人机 ID */
    private val observedIds = mutableSetOf<Int>()

    /** 根据地图提供方创建地图画布 */
    private fun initMapCanvas(provider: String, act: Activity, box: FrameLayout, savedInstanceState: Bundle?, auto: Boolean): BoardView {
        // "google" uses the factory's default provider, while "google.cn" and "tiandi" pass an
        // explicit name. Any other configured value falls back to "mapbox".
        return when (provider) {
            "google" -> BoardView.create(box, savedInstanceState, auto)
            "google.cn" -> BoardView.create(box, savedInstanceState, auto, "google")
            "tiandi" -> BoardView.create(box, savedInstanceState, auto, "tiandi")
            else -> BoardView.create(box, savedInstanceState, auto, "mapbox")
        }
    }

    // ------------------------------------------------
    // 生命周期
    // ------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Landscape hides the status bar and portrait clears that flag again. This matches
        // applyStatusBarPadding, which pads the top bar only in portrait.
        if (ContextUtils.isLandscape(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 横屏全屏
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 竖屏退出全屏
        }
        super.onCreate(savedInstanceState)
        // The layout's views are looked up only after super.onCreate. config is kept in a field
        // because setVideoVisible later reads videoNum from it.
        config = AppConfig(this)
        // 地图容器
        val mapView = findViewById<FrameLayout>(ViewIds.mapBox)
        // 初始化地图画布（根据配置选择不同地图提供方）
        val provider = config.mapProvider
        canvas = initMapCanvas(provider, this, mapView, savedInstanceState, autoSelect)
        // 创建地图按钮
        mapbtn = ImageView(this).apply {
            setImageResource(ResourceIds.mapButtonIcon)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.RIGHT
            }
        }
        // The button sits in the map container's bottom-right corner and starts hidden. Only the
        // landscape enlarged-video layouts show it, and a tap on it hides the whole map box.
        mapView.addView(mapbtn)
        mapbtn.visibility = View.GONE
        mapbtn.setOnClickListener { hideOverlay(it) }
        // 创建无人机状态叠加层
        droneCanvas = MapOverlayView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // The overlay is added after the button, so the FrameLayout draws it on top and it covers
        // the whole map box.
        mapView.addView(droneCanvas)
        // 配置视频画面
        val backVideo = findViewById<VideoFrame>(ViewIds.videoFrame1)
        val auxVideo = findViewById<VideoFrame>(ViewIds.videoFrame2)
        // Devices with a mode button only get that button on frame 1. Dual-camera devices label
        // and number both frames and show frame 2 when videoNum is 1. On any other device frame 2
        // is removed.
        if (DeviceFeatures.supportsModeButton()) {
            backVideo.addModeButton()
        } else if (DeviceFeatures.isDualCamera()) {
            backVideo.setLabel("Video1")
            auxVideo.setLabel("Video2")
            backVideo.setVideoNumber(1)
            auxVideo.setVideoNumber(2)
            if (config.videoNum == 1) {
                auxVideo.visibility = View.VISIBLE
            }
        } else {
            auxVideo.visibility = View.GONE
        }
        // Both frames send their taps to setLayoutMode, so each tap is read as a mode request, not
        // as a fixed layout.
        backVideo.setOnClickListener { onFirstFrameClick(it) }
        auxVideo.setOnClickListener { onSecondFrameClick(it) }
        // 初始隐藏视频画面
        hideLayout()
        // Clearing the value first keeps LiveData from handing a stale warning to the new
        // observer, which would otherwise open a dialog at once.
        DroneModel.locateWarning.value = null
        DroneModel.locateWarning.observe(this) { drive ->
            if (drive != null) {
                // Codes 2, 3 and 4 each pick a message. Any other code returns from the observer
                // lambda without a dialog, and a null value is ignored.
                val message = when (drive.first.toInt()) {
                    2 -> getString(StringIds.warn_gps_locate)
                    3 -> getString(StringIds.warn_rtk_not_lock)
                    4 -> getString(StringIds.warn_dual_not_lock)
                    else -> return@observe
                }
                // The code is passed along so the dialog's negative button can hand it to
                // forceUnlock2.
                showWarningDialog(message, drive.first.toInt())
            }
        }
        droneCanvas.setMapCanvas(canvas)
        // 订阅新出现的无人机
        DroneModel.trackListLiveData.observe(this) { deviceIds ->
            observeDevices(deviceIds)
        }
        // 监听当前无人机状态（用于切换相机画面）
        DroneModel.currentImu.observe(this) { state ->
            switchCameraByHeading(state)
        }
    }

    /**
     * Each lifecycle callback calls the superclass first and then forwards the same event to the
     * canvas.
     */
    override fun onDestroy() {
        super.onDestroy()
        canvas.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        canvas.onPause()
    }

    override fun onResume() {
        super.onResume()
        canvas.onResume()
    }

    /**
     * The canvas writes its own state into the same bundle, and onCreate passes that bundle back
     * to it through initMapCanvas.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        canvas.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        canvas.onStart()
        // 刷新偏好配置
        val config = AppConfig(this)
        // Settings are read again on every start into a local config, so changes made elsewhere
        // apply when the user returns. The config field set in onCreate is not refreshed here.
        gpsEnabled = config.mapFollow == 1
        cameraSwitchEnabled = config.switchVideo == 1
    }

    override fun onStop() {
        super.onStop()
        canvas.onStop()
    }

    // ------------------------------------------------
    // 布局 & 扩展点
    // ------------------------------------------------

    open fun onVisibilityChanged(visible: Boolean) = setLightStatusBar(visible)

    /**
     * Padding is needed only in portrait, since onCreate hides the status bar in landscape. The
     * top bar is pushed down by the status bar height.
     */
    fun applyStatusBarPadding() {
        if (!ContextUtils.isLandscape(this)) {
            val pad = getStatusBarHeight()
            (findCachedView(ViewIds.topBar) as FrameLayout).setPadding(0, pad, 0, 0)
        }
    }

    /**
     * 设置视频画面显示状态
     */
    fun setVideoVisible(visible: Boolean) {
        // videoVisible also gates automatic camera switching.
        videoVisible = visible
        (findCachedView(ViewIds.videoFrame1) as VideoFrame).visibility = if (visible) View.VISIBLE else View.GONE
        val secondary = findCachedView(ViewIds.videoFrame2) as VideoFrame
        // Frame 2 appears only when the device is dual-camera and videoNum is 1, the same check
        // onCreate makes.
        secondary.visibility = if (visible && DeviceFeatures.isDualCamera() && config.videoNum == 1) {
            View.VISIBLE
        } else View.GONE
        onVisibilityChanged(visible)
    }

    /**
     * From MODE_SINGLE_IMAGE or MODE_DUAL_IMAGE, a request for 1 falls into the else branch and
     * keeps the current mode. This call therefore only takes effect from MODE_NONE or
     * MODE_MAP_FOCUS.
     */
    fun showLayoutOne() = setLayoutMode(1)

    /**
     * MODE_NONE can be reached from every mode, and it is the only mode that hides the top bar.
     */
    fun hideLayout() = setLayoutMode(0)

    private var satellite = false

    /** The map the work screen asks for; applyMapType hands it to the canvas. */
    fun setSatellite(on: Boolean) {
        satellite = on
    }

    /**
     * If setSatellite has never been called, this passes false.
     */
    fun applyMapType() = canvas.setSatellite(satellite)

    /** A route is on the drone now: the map centres on the drone that flies it. */
    fun onRouteUploaded() = moveDroneMarker()

    /** The work screen's map/video switch: video 1 enlarged, or back to the map, as a tap on it. */
    fun switchMap() = setLayoutMode(MODE_SINGLE_IMAGE)

    /**
     * This does nothing until a drone update with gpsState above 1 has set dronePosition. It does
     * nothing again after a later update without a fix clears it.
     */
    fun moveDroneMarker() {
        dronePosition?.let { position ->
            canvas.setCenter(position.lat, position.lon)
        }
    }

    // ------------------------------------------------
    // 地图绘制
    // ------------------------------------------------

    /**
     * 清除所有中心点
     */
    fun clearCenters() {
        // Markers are named _center2_0 up to _center2_(centerCount - 1), the same names that
        // updateCenters and drawCenter use.
        for (i in 0 until centerCount) {
            canvas.removePoint("_center2_$i")
        }
        centerCount = 0
    }

    /**
     * 更新中心点
     */
    fun updateCenters(centers: List<PosInfo>) {
        // A list that is as long or longer is redrawn from the last drawn index, so that marker
        // picks up any change. With centerCount 3 and 5 centers, indices 2, 3 and 4 are drawn. A
        // shorter list redraws everything and removes the surplus: with 3 drawn and 2 given,
        // indices 0 and 1 are drawn and _center2_2 is removed. An empty list with nothing drawn
        // changes nothing.
        if (centers.size >= centerCount) {
            // 从最后一个已绘制的点开始重绘
            val startIndex = if (centerCount > 0) centerCount - 1 else 0
            for (i in startIndex until centers.size) {
                drawCenter(centers[i], i)
            }
        } else {
            // 重绘全部点
            for ((index, point) in centers.withIndex()) {
                drawCenter(point, index)
            }
            // 清除多余的点
            for (i in centers.size until centerCount) {
                canvas.removePoint("_center2_$i")
            }
        }
        centerCount = centers.size
    }

    /**
     * 画单个中心点
     */
    private fun drawCenter(point: PosInfo, index: Int) {
        // A fixQuality of exactly 15 picks the fix icon with 199. Any other value picks the no-fix
        // icon with 198. Because the name is built from the index, drawing the same index again
        // targets the same marker name.
        val (iconRes, drawableId) = if (point.fixQuality == 15) {
            Pair(ResourceIds.markerIconFix, 199)
        } else {
            Pair(ResourceIds.markerIconNoFix, 198)
        }
        canvas.drawMarker("_center2_$index", point.latitude, point.longitude, iconRes, drawableId)
    }

    /**
     * 画轨迹
     */
    private fun drawTrack(track: TrackRecorder.TrackSegment) {
        // Spraying and non-spraying segments differ only in color. Both are named track<id>, the
        // key that removeTracks removes by.
        if (track.spraying) {
            canvas.drawLine(
                "track${track.id}", track.points,
                -0xff0100, 110, BoardView.StyleDefaults.largeStrokeWidth
            )
        } else {
            canvas.drawLine(
                "track${track.id}", track.points,
                -0x1, 110, BoardView.StyleDefaults.largeStrokeWidth
            )
        }
        // trackCount ends up holding the id of the segment drawn last in the list. removeTracks
        // removes every id from 0 up to that value.
        trackCount = track.id
    }

    /**
     * 绘制从无人机位置沿给定方向延伸的线段
     */
    fun drawExtensionLine(yaw: Float) {
        // With no known drone position the list stays empty and nothing is drawn, so any earlier
        // extension_line stays as it was.
        val linePoints = mutableListOf<GeoUtils.LatLng2>()
        dronePosition?.let { position ->
            val pos = coordinateConverter.toLocalXY(position.lat, position.lon)
            // The yaw is measured clockwise from +y and turned into a math angle from +x. Yaw 0
            // gives 90 degrees, a unit vector of (0, 1). Yaw 90 gives 0 degrees, a vector of (1,
            // 0).
            val yawRad = Math.toRadians(90.0 - yaw)
            val sinYaw = sin(yawRad)
            val cosYaw = cos(yawRad)
            // The end point lies 1000 units out in the converter's local plane and is then mapped
            // back to latitude and longitude. For yaw 0 it is (x, y + 1000).
            val lineLength = 1000.0
            val point = coordinateConverter.toGeo(
                pos.x + lineLength * cosYaw,
                pos.y + lineLength * sinYaw
            )
            linePoints.add(position)
            linePoints.add(point)
        }
        if (linePoints.isNotEmpty()) {
            canvas.drawLine("extension_line", linePoints, -256)
        }
    }

    // ------------------------------------------------
    // 提示对话框
    // ------------------------------------------------

    /**
     * 显示定位警告对话框
     */
    private fun showWarningDialog(message: String, warningType: Int) {
        // dialogShown blocks new dialogs until one of the two buttons resets it. Warnings that
        // arrive in the meantime are dropped, not queued.
        if (dialogShown) return
        MessageDialog(this, message, false)
            .setCancelable2(false)
            .setNegativeListener {
                // The negative button calls forceUnlock2 with the same warning code on the active
                // session, if there is one. The positive button only clears the flag.
                DroneModel.activeDroneSession?.forceUnlock2(warningType)
                dialogShown = false
            }
            .setPositiveListener {
                dialogShown = false
            }
            .show()
        // The flag is set after show(). Both listeners run later, from the dialog, so the flag is
        // already true when they clear it.
        dialogShown = true
    }

    // ------------------------------------------------
    // 地图 & 视频布局切换
    // ------------------------------------------------

    /**
     * 点击视频1：放大视频1
     */
    private fun onFirstFrameClick(view: View) {
        setLayoutMode(MODE_SINGLE_IMAGE)
    }

    /**
     * 点击视频2：放大视频2
     */
    private fun onSecondFrameClick(view: View) {
        setLayoutMode(MODE_DUAL_IMAGE)
    }

    /**
     * 隐藏地图容器
     */
    private fun hideOverlay(v: View) {
        (findCachedView(ViewIds.mapBox) as FrameLayout).visibility = View.GONE
    }

    /**
     * 清除所有轨迹
     */
    private fun removeTracks() {
        // The range is inclusive, so ids 0 through trackCount are removed by the names drawTrack
        // uses. trackCount itself is left unchanged.
        for (i in 0..trackCount) {
            canvas.removePoint("track$i")
        }
    }

    /**
     * 修改布局显示模式
     */
    private fun setLayoutMode(mode: Int) {
        // 状态流转：再次点击已放大的视频时回到地图模式
        layoutMode = when (layoutMode) {
            // From MODE_NONE, requests for 1 to 3 are taken as they are. Anything else, including
            // a request for 0, keeps MODE_NONE.
            MODE_NONE -> if (mode in MODE_MAP_FOCUS..MODE_DUAL_IMAGE) mode else MODE_NONE
            MODE_MAP_FOCUS -> when (mode) {
                MODE_NONE -> MODE_NONE
                MODE_SINGLE_IMAGE -> MODE_SINGLE_IMAGE  // 地图 -> 视频1放大
                MODE_DUAL_IMAGE -> MODE_DUAL_IMAGE      // 地图 -> 视频2放大
                else -> MODE_MAP_FOCUS
            }
            // Example: from MODE_MAP_FOCUS a request for 2 gives MODE_SINGLE_IMAGE, and a second
            // request for 2 returns to MODE_MAP_FOCUS. A request for 3 from MODE_SINGLE_IMAGE
            // moves the enlargement to frame 2 instead.
            MODE_SINGLE_IMAGE -> when (mode) {
                MODE_NONE -> MODE_NONE
                MODE_SINGLE_IMAGE -> MODE_MAP_FOCUS      // 视频1放大 -> 地图
                MODE_DUAL_IMAGE -> MODE_DUAL_IMAGE       // 视频1放大 -> 视频2放大
                else -> MODE_SINGLE_IMAGE
            }
            MODE_DUAL_IMAGE -> when (mode) {
                MODE_NONE -> MODE_NONE
                MODE_SINGLE_IMAGE -> MODE_SINGLE_IMAGE   // 视频2放大 -> 视频1放大
                MODE_DUAL_IMAGE -> MODE_MAP_FOCUS        // 视频2放大 -> 地图
                else -> MODE_DUAL_IMAGE
            }
            else -> layoutMode
        }
        // 记录视频画面原始边界
        if (frameRect == null) {
            // The bounds are read once and kept, even when they are zero. Views that have not been
            // laid out yet report 0 for left, top, right and bottom, and the fallback below covers
            // that case.
            val videoView = findCachedView(ViewIds.videoFrame1) as VideoFrame
            frameRect = Rect(videoView.left, videoView.top, videoView.right, videoView.bottom)
        }
        // 构建各种布局参数
        val fullMapParams = RelativeLayout.LayoutParams(-1, -1).apply {
            addRule(RelativeLayout.BELOW, ViewIds.topBar)
        }
        // An enlarged portrait video spans the screen width at the aspect ratio. A 1080 px wide
        // screen at 16/9 gives 607.5, which is truncated to 607 px.
        val imageHeight = (ContextUtils.getScreenWidth(this) / aspectRatio).toInt()
        val imageParams = RelativeLayout.LayoutParams(-1, imageHeight).apply {
            addRule(RelativeLayout.BELOW, ViewIds.topBar)
        }
        // 若边界无法获取，使用默认尺寸
        var safeRect = frameRect
        // Small windows use the recorded bounds only if both sides are nonzero. Otherwise they use
        // the dp defaults for the current orientation, 192 x 108 in landscape or 160 x 90 in
        // portrait, converted with ContextUtils.dpToPx.
        if (safeRect == null || safeRect.width() == 0 || safeRect.height() == 0) {
            val w = if (ContextUtils.isLandscape(this)) landscapeWidth else portraitWidth
            val h = if (ContextUtils.isLandscape(this)) landscapeHeight else portraitHeight
            safeRect = Rect(
                0, 0,
                ContextUtils.dpToPx(this, w).toInt(),
                ContextUtils.dpToPx(this, h).toInt()
            )
        }
        // 根据当前模式应用布局
        val targetView = when (layoutMode) {
            MODE_NONE -> {
                // 仅显示地图，隐藏视频和顶栏
                val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                mapCanvas.layoutParams = fullMapParams
                (findCachedView(ViewIds.videoFrame1) as VideoFrame).visibility = View.GONE
                (findCachedView(ViewIds.videoFrame2) as VideoFrame).visibility = View.GONE
                (findCachedView(ViewIds.topBar) as FrameLayout).visibility = View.GONE
                mapbtn.visibility = View.GONE
                mapCanvas
            }
            // The map fills the area below the top bar. Frame 1 is a small window below the top
            // bar and frame 2 sits below frame 1. bringChildToFront moves each frame to the end of
            // the child list, so both draw above the map, with frame 2 last.
            MODE_MAP_FOCUS -> {
                // 地图全屏，视频小窗叠加
                (findCachedView(ViewIds.topBar) as FrameLayout).visibility = View.VISIBLE
                val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                mapCanvas.layoutParams = fullMapParams
                val videoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                videoParams.addRule(RelativeLayout.BELOW, ViewIds.topBar)
                val backVideo = findCachedView(ViewIds.videoFrame1) as VideoFrame
                backVideo.layoutParams = videoParams
                // 视频2位于视频1下方
                val auxVideoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                auxVideoParams.addRule(RelativeLayout.BELOW, ViewIds.videoFrame1)
                val auxVideo = findCachedView(ViewIds.videoFrame2) as VideoFrame
                auxVideo.layoutParams = auxVideoParams
                // 确保视频在地图上方
                val parent = findCachedView(ViewIds.contentLayout) as RelativeLayout
                parent.bringChildToFront(findCachedView(ViewIds.videoFrame1)!!)
                parent.bringChildToFront(findCachedView(ViewIds.videoFrame2)!!)
                mapbtn.visibility = View.GONE
                mapCanvas
            }
            MODE_SINGLE_IMAGE -> {
                // 视频1放大
                (findCachedView(ViewIds.topBar) as FrameLayout).visibility = View.VISIBLE
                // Orientation is read at call time, so the same mode lays out differently after a
                // rotation.
                val isLandscape = ContextUtils.isLandscape(this)
                if (!isLandscape) {
                    // 竖屏：视频1按比例铺满宽度，视频2小窗在其下方
                    val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                    mapCanvas.layoutParams = fullMapParams
                    val backVideo = findCachedView(ViewIds.videoFrame1) as VideoFrame
                    backVideo.layoutParams = imageParams
                    val auxVideo = findCachedView(ViewIds.videoFrame2) as VideoFrame
                    val auxVideoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                    auxVideoParams.addRule(RelativeLayout.BELOW, ViewIds.videoFrame1)
                    auxVideo.layoutParams = auxVideoParams
                    // 确保视频在地图上方
                    val parent = findCachedView(ViewIds.contentLayout) as RelativeLayout
                    parent.bringChildToFront(findCachedView(ViewIds.videoFrame1)!!)
                    parent.bringChildToFront(findCachedView(ViewIds.videoFrame2)!!)
                    // Portrait returns early, so the final targetView visibility step is skipped
                    // and mapbtn keeps whatever visibility it had before.
                    return
                } else {
                    // 横屏：视频1全屏，地图和视频2缩为小窗
                    val mainVideo = findCachedView(ViewIds.videoFrame1) as VideoFrame
                    // In landscape, frame 1 takes the full-area params, the map becomes a small
                    // window below the top bar and frame 2 sits below the map. The map button is
                    // shown so the small map can be dismissed.
                    mainVideo.layoutParams = fullMapParams
                    val mapParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                    mapParams.addRule(RelativeLayout.BELOW, ViewIds.topBar)
                    val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                    mapCanvas.layoutParams = mapParams
                    val auxVideoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                    auxVideoParams.addRule(RelativeLayout.BELOW, ViewIds.mapBox)
                    val auxVideo = findCachedView(ViewIds.videoFrame2) as VideoFrame
                    auxVideo.layoutParams = auxVideoParams
                    // 确保小窗在上方
                    val parent = findCachedView(ViewIds.contentLayout) as RelativeLayout
                    parent.bringChildToFront(mapCanvas)
                    parent.bringChildToFront(findCachedView(ViewIds.videoFrame2)!!)
                    mapbtn.visibility = View.VISIBLE
                    mapCanvas
                }
            }
            // This mirrors MODE_SINGLE_IMAGE with the roles of the two frames swapped. Frame 1 is
            // brought to front last, so it draws above frame 2 and the map.
            MODE_DUAL_IMAGE -> {
                // 视频2放大
                (findCachedView(ViewIds.topBar) as FrameLayout).visibility = View.VISIBLE
                val isLandscape = ContextUtils.isLandscape(this)
                if (!isLandscape) {
                    // 竖屏：视频2按比例铺满宽度，视频1小窗在其下方
                    val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                    mapCanvas.layoutParams = fullMapParams
                    val auxVideo = findCachedView(ViewIds.videoFrame2) as VideoFrame
                    auxVideo.layoutParams = imageParams
                    val backVideo = findCachedView(ViewIds.videoFrame1) as VideoFrame
                    val backVideoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                    backVideoParams.addRule(RelativeLayout.BELOW, ViewIds.videoFrame2)
                    backVideo.layoutParams = backVideoParams
                    // 确保视频在地图上方
                    val parent = findCachedView(ViewIds.contentLayout) as RelativeLayout
                    parent.bringChildToFront(findCachedView(ViewIds.videoFrame2)!!)
                    parent.bringChildToFront(findCachedView(ViewIds.videoFrame1)!!)
                    return
                }
                // 横屏：视频2全屏，地图和视频1缩为小窗
                (findCachedView(ViewIds.videoFrame2) as VideoFrame).layoutParams = fullMapParams
                val mapCanvas = findCachedView(ViewIds.mapBox) as FrameLayout
                val mapCanvasParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                mapCanvasParams.addRule(RelativeLayout.BELOW, ViewIds.topBar)
                mapCanvas.layoutParams = mapCanvasParams
                val backVideo = findCachedView(ViewIds.videoFrame1) as VideoFrame
                val backVideoParams = RelativeLayout.LayoutParams(safeRect.width(), safeRect.height())
                backVideoParams.addRule(RelativeLayout.BELOW, ViewIds.mapBox)
                backVideo.layoutParams = backVideoParams
                // 确保小窗在上方
                val parent = findCachedView(ViewIds.contentLayout) as RelativeLayout
                parent.bringChildToFront(mapCanvas)
                parent.bringChildToFront(findCachedView(ViewIds.videoFrame1)!!)
                mapbtn.visibility = View.VISIBLE
                mapCanvas
            }
            else -> return
        }
        // Only MODE_NONE, MODE_MAP_FOCUS and the landscape branches reach this line. It makes the
        // map box visible again after a tap on the map button has hidden it.
        targetView.visibility = View.VISIBLE
    }

    // ------------------------------------------------
    // 设备订阅
    // ------------------------------------------------

    /**
     * 订阅新出现的无人机数据
     */
    private fun observeDevices(ids: List<Int>) {
        // Each id is registered once for the activity's lifetime. observedIds skips ids seen
        // before, including repeats within the same list, and ids that later leave the list keep
        // their observers.
        for (id in ids) {
            if (!observedIds.contains(id)) {
                // The !! requires DroneModel.getDrone to return a drone for every listed id. A
                // null throws NullPointerException inside the trackListLiveData observer.
                val drone = DroneModel.getDrone(id)!!
                // 创建观察者
                val observer = DroneObservers(id)
                // All four feeds are observed with this activity as the lifecycle owner, so
                // LiveData pauses and removes them along with the activity.
                drone.imuFeed.observe(this, observer.getDroneObserver())
                drone.homePointFeed.observe(this, observer.getHomeObserver())
                drone.noFlyZoneFeed.observe(this, observer.getZoneObserver())
                drone.trackData.observe(this, observer.getTrackObserver())
                observedIds.add(id)
            }
        }
    }

    // ------------------------------------------------
    // 相机自动切换
    // ------------------------------------------------

    /**
     * 判断速度方向相对机头的前后
     * @return 0 向前，1 向后
     */
    private fun getHeadingSide(info: ImuInfo): Int {
        // 机头方向向量（航向角转换为数学角度）
        val yawRad = Math.toRadians(90.0 - info.heading)
        val headingX = cos(yawRad)
        val headingY = sin(yawRad)
        // The sign of the dot product between the heading vector and the horizontal velocity tells
        // ahead from behind. Heading 90 gives (1, 0); a velocity of (-2, 0) gives -2, so side 1. A
        // result of exactly 0 counts as forward.
        val cross = Point2(headingX, headingY).dot(Point2(info.velocityX, info.velocityY))
        return if (cross >= 0) 0 else 1
    }

    /**
     * 按飞行方向切换视频1的相机
     */
    private fun switchCameraByHeading(info: ImuInfo) {
        // While the video is hidden or the mode is MODE_NONE, nothing changes and the debounce
        // counter keeps its value.
        if (!videoVisible || layoutMode == MODE_NONE) {
            return
        }
        // When switching is off or the speed is below 1, the counter restarts, so slow movement
        // cannot build up toward a switch.
        if (!cameraSwitchEnabled || info.speed < 1f) {
            switchCounter = 0
            return
        }
        val newSide = getHeadingSide(info)
        // Example: with cameraIndex 0, four updates in a row on side 1 raise the counter to 1, 2,
        // 3 and 4. On the fourth it exceeds 3 and the camera switches. One matching update in
        // between resets it to 0.
        if (newSide != cameraIndex) {
            switchCounter++
            // 去抖：连续 4 次方向变化后才切换
            if (switchCounter > 3) {
                cameraIndex = newSide
                switchCounter = 0
            }
        } else {
            switchCounter = 0
        }
        (findCachedView(ViewIds.videoFrame1) as VideoFrame).setMode(if (cameraIndex == 0) "fpv" else "camera2")
    }

    // ------------------------------------------------
    // 工具方法
    // ------------------------------------------------

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the system has no such dimen, and getDimensionPixelSize
        // then throws Resources.NotFoundException.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }

    /**
     * 按 id 查找视图并缓存
     */
    private fun findCachedView(id: Int): View? {
        // Only hits are cached, so a missing id is looked up again on the next call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * 单架无人机的数据观察者
     */
    private inner class DroneObservers(private val deviceId: Int) {

        /**
         * 返航点位置
         */
        private var lastPosition: GeoUtils.LatLng2? = null

        /**
         * 无人机状态观察者
         */
        private val droneObserver = Observer<ImuInfo> { state ->
            onDroneUpdate(state)
        }

        /**
         * 返航点变化观察者
         */
        private val homeObserver = Observer<Vector3> { point ->
            onHomeChanged(point)
        }

        /**
         * 禁飞区变化观察者
         */
        private val zoneObserver = Observer<Coords> { zones ->
            onNoFlyZoneChanged(zones)
        }

        /**
         * 轨迹变化观察者
         */
        private val trackObserver = Observer<List<TrackRecorder.TrackSegment>?> { tracks ->
            onTracksChanged(tracks)
        }

        /**
         * 处理无人机状态更新
         */
        private fun onDroneUpdate(state: ImuInfo) {
            // 更新视频画面横滚角
            val roll = state.roll.roundToInt()
            (findCachedView(ViewIds.videoFrame1) as VideoFrame).setRoll(roll)
            (findCachedView(ViewIds.videoFrame2) as VideoFrame).setRoll(roll)
            // Position and overlay updates need gpsState above 1. Otherwise the shared
            // dronePosition is cleared, which also makes moveDroneMarker and drawExtensionLine do
            // nothing.
            if (state.gpsState > 1) {
                val position = GeoUtils.LatLng2(state.latitude, state.longitude).also {
                    dronePosition = it
                }
                // 地图跟随，每 3 秒居中一次
                if (state.flightMode.toInt() != 2 || !gpsEnabled) {
                    // Resetting to 0 means the first update after following becomes active centers
                    // the map at once, since now - 0 is above 3000.
                    lastSendTime = 0L
                } else {
                    val now = System.currentTimeMillis()
                    // Example: after centering at t = 10000 ms, updates at 12000 and 13000 are
                    // skipped, and one at 13001 centers the map again.
                    if (now - lastSendTime > 3000L) {
                        lastSendTime = now
                        canvas.setCenter(state.latitude, state.longitude)
                    }
                }
                // 更新叠加层
                droneCanvas.setDronePosition(position)
                droneCanvas.setDroneHeading(state.heading.toFloat(), state.gpsState)
                droneCanvas.setStatus(state.radarState.toInt(), state.obstacleState.toInt(), state.pitch, state.roll)
                // 返航点虚线
                if (VoiceWarnings.isSafetyCode(state.warnings.toInt())) {
                    // For a safety code, the dash line runs to this drone's home point, which
                    // stays null until onHomeChanged has run. Otherwise the no-argument call is
                    // used.
                    droneCanvas.setDashLine(lastPosition)
                } else {
                    droneCanvas.setDashLine()
                }
            } else {
                // 无有效定位，清除无人机位置
                dronePosition = null
                droneCanvas.clearDronePosition()
            }
        }

        /**
         * 处理返航点更新
         */
        private fun onHomeChanged(point: Vector3) {
            // Vector3 y is read as latitude and x as longitude. The point is kept per drone for
            // the dash line and drawn as an "H" under the name home, a name that every drone's
            // observer shares.
            lastPosition = GeoUtils.LatLng2(point.y, point.x)
            canvas.drawText("home", point.y, point.x, "H", Color.rgb(0, 96, 0))
        }

        /**
         * 处理禁飞区变化
         */
        private fun onNoFlyZoneChanged(zoneData: Coords) {
            val triples = zoneData.values
            // The zone values are converted by PathConverter.toPoints and drawn under the name
            // !nofly, a name that every observed drone shares.
            val points = PathConverter.toPoints(triples)
            canvas.drawBlockDefault("!nofly", points)
        }

        /**
         * 处理轨迹更新
         */
        private fun onTracksChanged(tracks: List<TrackRecorder.TrackSegment>?) {
            // A null or empty list removes every track up to trackCount. A non-empty list only
            // draws its own segments, so tracks missing from it stay on the map.
            if (tracks.isNullOrEmpty()) {
                removeTracks()
            } else {
                for (track in tracks) {
                    drawTrack(track)
                }
            }
        }

        /**
         * 返回无人机状态观察者
         */
        fun getDroneObserver(): Observer<ImuInfo> = droneObserver

        /**
         * 返回返航点观察者
         */
        fun getHomeObserver(): Observer<Vector3> = homeObserver

        /**
         * 返回禁飞区变化观察者
         */
        fun getZoneObserver(): Observer<Coords> = zoneObserver

        /**
         * 返回轨迹变化观察者
         */
        fun getTrackObserver(): Observer<List<TrackRecorder.TrackSegment>?> = trackObserver
    }
}
