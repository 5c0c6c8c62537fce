/*
 * Drives a map screen whose position source is one of phone, drone, base-station, locator or map
 * mode. setupViews connects the status panel, radar and map canvas to the shared DroneModel
 * LiveData and loads the mode from ParamStore. It also reacts to the fix and connection changes of
 * the position view model. In locator mode it runs a Bluetooth scan, and the device the user picks
 * is saved as the locator before the source is switched. The mode picker writes the new mode to
 * config before onLocatorMode reads it, then updates the canvas, the layout and the subclass's
 * index.
 */
package com.ixdenix.ags.view.fragment

import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.config2.AppConfig
import app.config2.ConnectionConfig
import app.config2.ParamStore
import app.data.GeoUtils
import app.device.DeviceFeatures
import app.format.ContextUtils
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.EventBus
import app.log.SortieState
import app.log.StatusPanel
import app.map.BoardView
import app.protocol.ShortPairs
import app.ui.param.BluetoothDeviceAdapter
import app.viewmodel.BluetoothScanViewModel
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.widget.RadarView
import com.ixdenix.api.widget.BatteryView
import com.ixdenix.api.widget.SignalView
import app.viewmodel2.DroneModel
import app.viewmodel2.PositionViewModel

abstract class LocationBaseFragment : MapBaseFragment(LayoutIds.fragmentLocation), BoardView.BearingListener {
    /**
     * Built in setupViews and then fed by the imuInfo, signal and area observers; using it before
     * setupViews throws because the lateinit is not yet set.
     */
    private lateinit var panel: StatusPanel
    /**
     * Holds the last channelMapData value for each panel update; it stays null until that LiveData
     * first emits.
     */
    private var latestState: ShortPairs? = null

    /**
     * Stores only non-null lookups so that repeated calls skip findViewById; releaseResources
     * empties it so that views from a destroyed layout are not returned.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Non-null only while the last position had fixQuality above 1; getCurrentPosition returns it
     * outside map mode.
     */
    private var fallbackPosition: GeoUtils.LatLngAlt? = null

    private lateinit var config: ParamStore
    lateinit var vmLoc: PositionViewModel

    private lateinit var vmBt: BluetoothScanViewModel
    private lateinit var adapter: BluetoothDeviceAdapter

    private lateinit var trackVm: TrackViewModel

    private var locatorEnabled = true
    private var bsEnabled = true

    /**
     * Loaded from config.sourceType in setupViews and changed only by the mode picker; every
     * branch compares it as a string.
     */
    protected var mode: String = "phone"
    /**
     * These codes go to setModeIndex; modeToIndex returns 5, the map code, for any name not listed
     * here.
     */
    private val modeCodes = mapOf("phone" to 0, "drone" to 2, "bs" to 3, "locator" to 4, "map" to 5)
    /**
     * The picker indexes this list by the shifted array position, so its order must match the
     * string array entries from index 1 on.
     */
    private val modeNames = listOf("phone", "drone", "bs", "locator", "map")

    protected abstract fun setModeIndex(index: Int)

    protected open fun onInfoUpdated(info: String) {}

    /**
     * Has an effect only in map mode; in other modes droneCanvas keeps the enabled state it last
     * received.
     */
    protected fun updateMapVisibility(visible: Boolean) {
        if (mode == "map") {
            droneCanvas.setEnabled(visible)
        }
    }

    protected fun modeToIndex(modeName: String): Int {
        return modeCodes[modeName] ?: 5
    }

    override fun setupViews() {
        (activity as MapBaseActivity).applyStatusBarPadding()

        (findViewCached(ViewIds.ivRefresh) as ImageView).setOnClickListener {
            canvas.invalidate()
        }
        (findViewCached(ViewIds.ivMode) as ImageView).setOnClickListener { showModePicker() }

        panel = StatusPanel(
            findViewCached(ViewIds.ivBattery) as BatteryView,
            findViewCached(ViewIds.tvBattery) as TextView,
            findViewCached(ViewIds.tvHeight) as TextView,
            findViewCached(ViewIds.tvSpeed) as TextView,
            findViewCached(ViewIds.tvDist) as TextView,
            findViewCached(ViewIds.tvSpray) as TextView,
            findViewCached(ViewIds.tvTime) as TextView,
            findViewCached(ViewIds.tvGps) as TextView,
            findViewCached(ViewIds.tvArea) as TextView,
            findViewCached(ViewIds.tvDrug) as TextView,
            findViewCached(ViewIds.ivSignal) as SignalView,
            findViewCached(ViewIds.tvSignal) as TextView,
            null,
            null,
            null,
            null
        )

        observeLiveData(DroneModel.paramLiveData) { data ->
            data?.let { SortieState.updateFromData(it) }
        }

        observeLiveData(DroneModel.imuInfo) { data ->
            panel.bindData(
                data,
                latestState,
                DroneModel.liveDataB.value,
                DroneModel.liveDataC.value,
                DroneModel.liveDataA.value,
                DroneModel.pumpBData.value
            )

            if (mode == "drone") {
                (activity as MapBaseActivity).drawExtensionLine(data.doVal)
            }

            // The source and dir types and two more imuInfo fields go to the radar in a fixed
            // argument order: secondary level, implementsVal, primary level, instanceofVal.
            val secondaryLevel = data.sourceType
            val primaryLevel = data.dirType
            (findViewCached(ViewIds.radarView) as RadarView).setValues(secondaryLevel, data.implementsVal, primaryLevel, data.instanceofVal)
        }

        observeLiveData(DroneModel.signalLiveData) { signal ->
            panel.setSignal(signal)
        }

        observeLiveData(DroneModel.floatListLiveData) { area ->
            panel.setArea(area)
        }

        observeLiveData(DroneModel.channelMapData) { state ->
            latestState = state
        }

        config = ParamStore(requireContext())
        // The mode must be known before droneCanvas.setEnabled and onLocatorMode run further down.
        mode = config.sourceType
        vmLoc = ViewModelProvider(this).get(PositionViewModel::class.java)
        vmBt = ViewModelProvider(this).get(BluetoothScanViewModel::class.java)

        // Scoped to this fragment, so the ViewModel's onCleared, and with it untrackAll, runs when
        // the fragment's ViewModelStore is cleared.
        trackVm = ViewModelProvider(this).get(TrackViewModel::class.java)

        observeLiveData(DroneModel.trackListLiveData) { tracks ->
            trackVm.track(tracks)
        }

        observeLiveData(vmLoc.position) { stats ->
            val activity = activity as MapBaseActivity
            // A null position removes the RTK marker and drops the fallback, so getCurrentPosition
            // then returns null outside map mode.
            if (stats == null) {
                activity.canvas.removePoint("--rtk--")
                fallbackPosition = null
            } else {
                DroneModel.setWorkLocation(stats)
                val info = stats.info.describe(requireContext(), "\n")
                onInfoUpdated(info)

                // Picks the marker icon from the fix: 2 and 3 have their own icons, any other
                // positive value such as 1 uses the default, and 0 or below removes the marker.
                if (stats.fixQuality > 0) {
                    val iconRes = when (stats.fixQuality) {
                        2 -> ResourceIds.markerRtkType2
                        3 -> ResourceIds.markerRtkType3
                        else -> ResourceIds.markerRtkDefault
                    }
                    activity.canvas.drawMarker("--rtk--", stats.lat, stats.lon, iconRes, 1000)
                } else {
                    activity.canvas.removePoint("--rtk--")
                }

                // A fix of 1 still shows a marker but gives no fallback position; only values of 2
                // and above count.
                fallbackPosition = if (stats.fixQuality > 1) {
                    GeoUtils.LatLngAlt(stats.lat, stats.lon, stats.altitude)
                } else {
                    null
                }
            }
        }

        observeLiveData(vmLoc.connected) { isConnected ->
            when (mode) {
                "bs" -> {
                    val msgId = if (isConnected) StringIds.rtkBsConnected else StringIds.rtkBsDisconnected
                    showBsMessage(getString(msgId))
                }
                "locator" -> {
                    // A locator connection hides the scan views; a lost connection restarts the
                    // scan unless one is already running.
                    if (isConnected == true) {
                        resetLocatorView()
                    } else {
                        if (vmBt.scanningStatus.value != true) {
                            startBluetoothScan()
                        }
                    }
                }
            }
        }

        droneCanvas.setEnabled(mode == "map")

        // Removed again in onDestroyView so that the canvas does not keep calling a destroyed
        // view.
        canvas.addBearingListener(this)

        adapter = BluetoothDeviceAdapter(requireContext())
        (findViewCached(ViewIds.lvDevices) as ListView).adapter = adapter

        (findViewCached(ViewIds.tvScan) as TextView).setOnClickListener {
            startBluetoothScan()
        }

        (findViewCached(ViewIds.lvDevices) as ListView).setOnItemClickListener { _, _, position, _ ->
            vmBt.stopScan()
            (findViewCached(ViewIds.tvScan) as TextView).visibility = View.INVISIBLE
            // Stops scanning and hides the scan button first, then stores the chosen device's
            // address after a fixed prefix as the locator before switching the source.
            val device = adapter.getItem(position) as BluetoothDevice
            config.locator = "galbedex*${device.address}"
            vmLoc.switchSource()
        }

        // A null status, which resetLocatorView sets, is skipped, so the views it hid stay hidden.
        observeLiveData(vmBt.scanningStatus) { scanning ->
            if (scanning != null) {
                (findViewCached(ViewIds.lvDevices) as ListView).visibility = View.VISIBLE
                (findViewCached(ViewIds.pbScan) as ProgressBar).visibility =
                    if (scanning) View.VISIBLE else View.GONE
                (findViewCached(ViewIds.tvScan) as TextView).visibility =
                    if (scanning) View.GONE else View.VISIBLE
            }
        }

        observeLiveData(vmBt.devicesStatus) { devices ->
            if (devices != null) {
                adapter.setItems(devices)
            }
        }

        // Runs last because resetLocatorView needs the adapter and the scan views to be set up
        // already.
        onLocatorMode()
    }

    private fun showBsMessage(text: String) {
        showToast(text)
        EventBus.postVoice(text)
    }

    private fun onLocatorMode() {
        // Reads config rather than mode, so callers must write config.sourceType first, as the
        // picker does.
        if (config.sourceType == "locator") {
            startScanIfNeeded()
        } else {
            resetLocatorView()
            vmLoc.switchSource()
        }
    }

    private fun resetLocatorView() {
        vmBt.stopScan()
        (findViewCached(ViewIds.pbScan) as ProgressBar).visibility = View.GONE
        (findViewCached(ViewIds.tvScan) as TextView).visibility = View.GONE
        (findViewCached(ViewIds.lvDevices) as ListView).visibility = View.GONE
        // Clearing both LiveData values and the adapter leaves no stale device list if locator
        // mode is entered again.
        vmBt.devicesStatus.value = null
        vmBt.scanningStatus.value = null
        adapter.setItems(emptyList())
    }

    private fun startScanIfNeeded() {
        // Scans only when the locator is not connected and no scan is running; a null value counts
        // as neither.
        if (vmLoc.connected.value != true && vmBt.scanningStatus.value != true) {
            startBluetoothScan()
            (findViewCached(ViewIds.lvDevices) as ListView).visibility = View.VISIBLE
        }
    }

    private fun startBluetoothScan() {
        vmBt.startScan(requireActivity())
    }

    private fun showModePicker() {
        val dialog = RadioListDialog(requireContext(), "")
        val list = resources.getStringArray(ArrayRes.locatorName)

        // Entry 0 and 1 both map to "phone"; entry 1 is never shown, later entries shift down by one.
        var selectionIndex = 0
        // For example, array index 2 becomes modeNames[1], "drone", and index 5 becomes
        // modeNames[4], "map".
        list.forEachIndexed { index, title ->
            val mode = if (index > 0) index - 1 else 0
            // Without phone mode, the first entry keeps the phone tag but shows the title from
            // entry 1.
            val name = if (index == 0 && !DeviceFeatures.hasPhoneMode()) list[1] else title
            // Entry 1 is always skipped, and the bs and locator entries are dropped when their
            // flags are off.
            if (index != 1 && (index != 3 || bsEnabled) && (index != 4 || locatorEnabled)) {
                dialog.addItemWithTag(name, modeNames[mode])
                if (this.mode == modeNames[mode]) {
                    dialog.setSelectedIndex(selectionIndex)
                }
                // Counts only the entries that are shown, so setSelectedIndex matches the dialog's
                // own positions even after entries are skipped.
                selectionIndex++
            }
        }

        dialog.setOnSelectListener { _, newMode ->
            if (mode != newMode) {
                // Config is written before onLocatorMode, which reads it; the canvas, layout, info
                // text and subclass index are then refreshed for the new mode.
                config.sourceType = newMode
                mode = newMode
                onLocatorMode()
                droneCanvas.setEnabled(mode == "map")
                applyModeLayout()
                onInfoUpdated("")
                setModeIndex(modeToIndex(mode))
                if (mode != "drone") {
                    canvas.removePoint("extension_line")
                }
            }
        }.show()
    }

    private fun applyModeLayout() {
        // Video is shown only when the show-video setting is 1, the connection type is not "usb"
        // and the mode is drone; every other case hides it.
        val hasVideo = AppConfig(requireContext()).getShowVideo() == 1
        if (!hasVideo || ConnectionConfig(requireContext()).connectionType() == "usb" || mode != "drone") {
            (activity as MapBaseActivity).setVideoVisible(false)
            (activity as MapBaseActivity).hideLayout()
            (findViewCached(ViewIds.flVideo) as FrameLayout).visibility = View.GONE

            val topMargin = (activity as MapBaseActivity).getStatusBarHeight()
            // The status-bar top padding is applied only in portrait; in landscape the existing
            // padding is left alone.
            if (!ContextUtils.isLandscape(requireContext())) {
                (findViewCached(ViewIds.rlTop) as RelativeLayout).setPadding(0, topMargin, 0, 0)
            }
        } else {
            (activity as MapBaseActivity).setVideoVisible(true)
            (activity as MapBaseActivity).showLayoutOne()
            (findViewCached(ViewIds.flVideo) as FrameLayout).visibility = View.VISIBLE
            (findViewCached(ViewIds.rlTop) as RelativeLayout).setPadding(0, 0, 0, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        canvas.removeBearingListener(this)
        releaseResources()
    }

    /**
     * A miss falls back to getView(), which returns null when no view exists; that null is
     * returned and is not cached.
     */
    open fun findViewCached(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = getView()?.findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    protected fun forwardCoordinates(lat: Double, lng: Double) {
        if (mode != "map") {
            // Outside map mode, incoming coordinates recenter the canvas; in map mode the user's
            // view is left as it is.
            canvas.setCenter(lat, lng)
        }
    }

    protected fun getCurrentPosition(): GeoUtils.LatLngAlt? {
        return if (mode == "map") {
            // In map mode the position comes from the canvas's last point with altitude 0.0, or is
            // null when there is no point.
            val point = canvas.lastPoint
            if (point != null) GeoUtils.LatLngAlt(point.lat, point.lon, 0.0) else null
        } else {
            fallbackPosition
        }
    }

    /**
     * Only base-station mode gives 1; every other mode gives 0.
     */
    protected fun getModeCode() = if (mode == "bs") 1 else 0

    override fun onResume() {
        super.onResume()
        // Runs on every resume so that the video and padding follow the current mode and
        // orientation.
        applyModeLayout()
    }

    override fun onBearingChanged(f: Float) {
        // The bearing value is ignored, and the call only enables droneCanvas in map mode.
        updateMapVisibility(true)
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    class TrackViewModel : ViewModel() {
        /**
         * Each id is set up once; an id whose drone was not found is still recorded and is not
         * retried later.
         */
        private val trackedIds = mutableSetOf<Int>()

        fun track(ids: List<Int>) {
            for (id in ids) {
                if (!trackedIds.contains(id)) {
                    trackedIds.add(id)
                    val drone = DroneModel.getDrone(id)
                    if (drone != null) {
                        drone.enableRoute()
                        drone.startTelemetry()
                        drone.clearPlan()
                    }
                }
            }
        }

        /**
         * Resets every drone that is still found, then forgets all ids so that a later track call
         * sets them up again.
         */
        fun untrackAll() {
            for (id in trackedIds) {
                val drone = DroneModel.getDrone(id)
                if (drone != null) {
                    drone.resetRoute()
                    drone.clearPositions()
                }
            }
            trackedIds.clear()
        }

        override fun onCleared() {
            super.onCleared()
            untrackAll()
        }
    }
}
