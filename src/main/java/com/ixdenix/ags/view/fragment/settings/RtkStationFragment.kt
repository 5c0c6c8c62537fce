/*
 * Runs a settings screen that scans for Bluetooth devices, connects to one as an RTK base station,
 * and drives it. Tapping a list entry hands the device address to the nested view model, which
 * opens the station link and receives its callbacks for connection state, version, position and
 * text. Each callback posts to LiveData that the fragment observes to switch between the device
 * list and the station panel and to fill in the readouts. Start and stop buttons go through the
 * view model to the correction source manager, and a link flag is read back to choose which button
 * shows. Activation runs a task whose result comes back through onLoadResult, matched by
 * pendingAction.
 */
package com.ixdenix.ags.view.fragment.settings

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import callbacks.BaseFragment
import com.ixdenix.ags.model.QxInfo
import com.ixdenix.ags.view.dialog.MessageDialog
import app.ui.param.BluetoothDeviceAdapter
import com.ixdenix.api.widget.FlashLight
import app.config2.ParamStore
import app.viewmodel2.DroneModel
import app.viewmodel2.RtkSourceManager
import app.format.DateUtils
import app.gps.SampleStats
import app.log.EventBus
import app.log.QxHelper
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.connection.BaseConnection
import app.protocol.RtcmStation
import app.protocol.VersionInfo
import app.rtk.task.ActiveTask
import app.rtk.task.CommandMessage
import app.viewmodel.BluetoothScanViewModel
import app.viewmodel.ProgressViewModel

class RtkStationFragment : BaseFragment(LayoutIds.fragment_rtk_station), View.OnClickListener {

    private lateinit var rtkViewModel: RtkStationViewModel
    private lateinit var btViewModel: BluetoothScanViewModel
    private lateinit var adapter: BluetoothDeviceAdapter

    /**
     * Set to "act" just before activation is sent, so onLoadResult can tell the activation result
     * apart from other progress results; it is reset to empty after every result.
     */
    private var pendingAction: String = ""

    val viewCache = mutableMapOf<Int, View>()

    /**
     * Looks the id up once in the current view hierarchy and memoizes it; an id that is not found
     * is not cached, so a later call tries again. The cache must be emptied when the view is
     * destroyed, or views from the old hierarchy would be returned.
     */
    fun findCachedView(id: Int): View? {
        if (!viewCache.containsKey(id)) {
            val view = view?.findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return viewCache[id]
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the view cache so a recreated hierarchy is looked up fresh.
        releaseResources()
    }

    /**
     * rtkViewModel must already be assigned by createViewModel before this runs, because the
     * observers below read it and it is lateinit.
     */
    override fun setupViews() {
        (findCachedView(ViewIds.btn_scan) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btn_bs_on) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btn_bs_off) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btn_qx_start) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btn_qx_stop) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btn_qx_activate) as TextView).setOnClickListener(this)

        adapter = BluetoothDeviceAdapter(requireContext())
        (findCachedView(ViewIds.device_list) as ListView).adapter = adapter
        (findCachedView(ViewIds.device_list) as ListView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                btViewModel.stopScan()
                // Assumes every adapter item is a BluetoothDevice; the scan is stopped first so it
                // does not keep running during the connection.
                val device = adapter.getItem(position) as BluetoothDevice
                rtkViewModel.connectDevice(device.address)
            }

        // Assigned after the item listener is set, which works because that listener only reads it
        // when a row is tapped.
        btViewModel = ViewModelProvider(this)[BluetoothScanViewModel::class.java]
        observeLiveData(btViewModel.scanningStatus) { scanning ->
            if (scanning != null) {
                (findCachedView(ViewIds.scan_progress) as ProgressBar).visibility = if (scanning) View.VISIBLE
                else View.GONE
                (findCachedView(ViewIds.btn_scan) as TextView).visibility = if (scanning) View.GONE
                else View.VISIBLE
            }
        }

        observeLiveData(btViewModel.devicesStatus) { devices ->
            if (devices != null) {
                adapter.setItems(devices)
            }
        }

        // busyState carries the connection flag from onConnectionChanged. On false the scan button
        // and device list come back, and the list is emptied so stale devices do not show.
        observeLiveData(rtkViewModel.busyState) { connected ->
            if (connected) {
                (findCachedView(ViewIds.device_list) as ListView).visibility = View.GONE
                (findCachedView(ViewIds.station_panel) as ConstraintLayout).visibility = View.VISIBLE
            } else {
                (findCachedView(ViewIds.btn_scan) as TextView).visibility = View.VISIBLE
                (findCachedView(ViewIds.station_panel) as ConstraintLayout).visibility = View.GONE
                (findCachedView(ViewIds.device_list) as ListView).visibility = View.VISIBLE
                adapter.setItems(emptyList())
            }
        }

        // Shows latitude and longitude to 7 decimals and altitude to 1, then the fix details on a
        // second line.
        observeLiveData(rtkViewModel.positionLive) { position ->
            (findCachedView(ViewIds.position_text) as TextView).text = DateUtils.formatDouble(position.lat, 7) + ", " +
                    DateUtils.formatDouble(position.lon, 7) + ", " +
                    DateUtils.formatDouble(position.altitude, 1) +
                    "\n" + position.info.describe(requireContext(), ", ")
        }

        observeLiveData(rtkViewModel.versionLive) { version ->
            (findCachedView(ViewIds.product_text) as TextView).text = version.product
            (findCachedView(ViewIds.serial_text) as TextView).text = version.serial
            (findCachedView(ViewIds.revision_text) as TextView).text = version.revision.toString()
        }

        // Null info hides the activate button and the status text. Active info shows the status
        // and returns early, skipping the final hide. Inactive info shows the activate button and
        // hides the status.
        observeLiveData(rtkViewModel.qxInfoLive) { info ->
            if (info == null) {
                (findCachedView(ViewIds.btn_qx_activate) as TextView).visibility = View.GONE
            } else {
                if (info.active) {
                    (findCachedView(ViewIds.qxinfo) as TextView).visibility = View.VISIBLE
                    (findCachedView(ViewIds.btn_qx_activate) as TextView).visibility = View.GONE
                    QxHelper.showQxStatus(
                        requireContext(), findCachedView(ViewIds.qxinfo) as TextView, info
                    )
                    return@observeLiveData
                }
                (findCachedView(ViewIds.btn_qx_activate) as TextView).visibility = View.VISIBLE
            }
            (findCachedView(ViewIds.qxinfo) as TextView).visibility = View.GONE
        }
        // The link flag is a plain field rather than LiveData, so button visibility is refreshed
        // only here and in the start and stop handlers.
        updateButtonVisibility()

        // Flashes the RTCM indicator each time a positive byte count is posted.
        observeLiveData(RtkSourceManager.byteCountLive) { count ->
            if (count > 0) {
                (findCachedView(ViewIds.rtcm_light) as FlashLight).flash()
            }
        }
    }

    /**
     * Scopes the station view model to this fragment and hands it to the base class as its
     * progress view model.
     */
    override fun createViewModel(): ProgressViewModel {
        rtkViewModel = ViewModelProvider(this)[RtkStationViewModel::class.java]
        return rtkViewModel
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.btn_scan -> {
                btViewModel.startScan(requireActivity())
            }

            ViewIds.btn_bs_off -> {
                rtkViewModel.setLinkEnabled(false)
            }

            ViewIds.btn_bs_on -> {
                rtkViewModel.setLinkEnabled(true)
            }

            // The start button is disabled after the session starts so it cannot be pressed twice,
            // and the visibility refresh then swaps in the stop button.
            ViewIds.btn_qx_start -> {
                rtkViewModel.startQxSession()
                rtkViewModel.setLinkActive(true)
                (findCachedView(ViewIds.btn_qx_start) as TextView).isEnabled = false
                updateButtonVisibility()
            }

            // Mirrors start: stops the survey, re-enables start, clears the link flag, and shows
            // the start button again.
            ViewIds.btn_qx_stop -> {
                rtkViewModel.stopSurvey()
                (findCachedView(ViewIds.btn_qx_start) as TextView).isEnabled = true
                rtkViewModel.setLinkActive(false)
                updateButtonVisibility()
            }

            // The activation request is sent from the dialog's negative listener.
            ViewIds.btn_qx_activate -> {
                MessageDialog(requireContext(), getString(StringIds.rtcm_active_confirm))
                    .setNegativeListener {
                        pendingAction = "act"
                        rtkViewModel.sendActivation()
                    }
                    .show()
            }
        }
    }

    /**
     * Example: success with pendingAction "act" hides the activate button; a connection message,
     * which arrives with pendingAction empty, leaves it as it is.
     */
    override fun onLoadResult(success: Boolean, message: String?) {
        super.onLoadResult(success, message)
        if (success && pendingAction == "act") {
            (findCachedView(ViewIds.btn_qx_activate) as TextView).visibility = View.GONE
        }
        pendingAction = ""
    }

    /**
     * Link active shows stop and makes start INVISIBLE, keeping its layout space. Link inactive
     * hides stop with GONE and shows start.
     */
    private fun updateButtonVisibility() {
        val active = rtkViewModel.isLinkActive()
        (findCachedView(ViewIds.btn_qx_stop) as TextView).visibility = if (active) View.VISIBLE
        else View.GONE
        (findCachedView(ViewIds.btn_qx_start) as TextView).visibility = if (active) View.INVISIBLE
        else View.VISIBLE
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    /**
     * Holds the station client and its latest values. Callbacks publish through postValue, which
     * may be called from any thread.
     */
    class RtkStationViewModel(application: Application) : ProgressViewModel(application),
        RtcmStation.RtcmListener, BaseConnection.Listener {
        /**
         * Null until connectDevice. Every use is a safe call, so commands sent before connecting
         * do nothing.
         */
        private var rtkClient: RtcmStation? = null

        private var lastPosition: SampleStats? = null
        private var qxInfo: QxInfo? = null
        /**
         * Revision from the latest version info, passed into the link command; it stays 0 until
         * onRawData runs.
         */
        private var versionNumber  = 0
        /**
         * Changed only through setLinkActive from the fragment, not by connection changes.
         */
        private var linkActive = false

        private var btAddress = ""
        /**
         * Serial used for activation; empty until version info arrives.
         */
        private var serialNumber = ""

        val busyState = MutableLiveData<Boolean>()
        val positionLive = MutableLiveData<SampleStats>()
        val versionLive = MutableLiveData<VersionInfo>()
        val qxInfoLive = MutableLiveData<QxInfo>()

        fun connectDevice(btaddr: String) {
            btAddress = btaddr
            // Passes this view model as the station's listener, so the callbacks below come from
            // this client.
            rtkClient = RtcmStation(btaddr, this)
        }

        private fun postMessage(message: String) {
            EventBus.postVoice(message)
            // Also posts the message as a successful progress result, which reaches the fragment's
            // onLoadResult.
            mutableProgress().postValue(ProgressViewModel.ProgressResult(true, message))
        }

        override fun onConnectionChanged(connected: Boolean) {
            busyState.postValue(connected)
            val app = getApplication<Application>()
            val message = if (connected) {
                // 保存蓝牙地址
                ParamStore(app).saveBtAddress(btAddress)
                app.getString(StringIds.rtk_bs_connected)
            } else {
                app.getString(StringIds.rtk_bs_disconnected)
            }
            postMessage(message)
        }

        override fun onRawData(version: VersionInfo) {
            versionNumber = version.revision
            serialNumber = version.serial
            versionLive.postValue(version)
        }

        override fun onPosition(pos: SampleStats) {
            // Stored even when not forwarded, so stopSurvey can publish it later.
            lastPosition = pos
            // Only positions with a fixQuality above 0 are forwarded. Missing type and svNum
            // fall back to fixed defaults.
            if (pos.fixQuality > 0) {
                RtkSourceManager.sendPosition(
                    pos.lat, pos.lon, pos.altitude, pos.info.type ?: 1, pos.info.svNum ?: 10
                )
            }
            // Posted to the UI whatever the fix quality.
            positionLive.postValue(pos)
        }

        override fun onPacket(packet: Any) {
            // No operation required for packet updates currently.
        }

        override fun onRtcm(data: ByteArray) {
            // No operation required for RTCM updates currently.
        }

        /**
         * Relays correction bytes from the correction source to the station.
         */
        override fun onRtcmData(rtcmData: ByteArray) {
            rtkClient?.sendRtcm(rtcmData)
        }

        override fun onText(serial: String?) {
            // Asserts the text is non-null. The checked info is posted to the UI and kept for
            // startQxSession.
            QxHelper.checkQxInfo(serial!!) { info ->
                qxInfoLive.postValue(info)
                qxInfo = info
            }
        }

        override fun onCleared() {
            super.onCleared()
            // Unsubscribes only when correction info was received.
            rtkClient?.disconnect()
            if (qxInfo != null) {
                RtkSourceManager.unsubscribe(this)
            }
        }

        /**
         * Closes the station, then publishes the last averaged position as the base station's, if
         * one was received.
         */
        fun stopSurvey() {
            rtkClient?.close()
            // Stops receiving correction data as the survey ends.
            RtkSourceManager.unsubscribe(this)
            lastPosition?.let { DroneModel.baseStationLiveData.postValue(it) }
        }

        fun startQxSession() {
            // The station stream is stopped even when no correction info has been received yet, in
            // which case no session is started.
            rtkClient?.stopStream()
            qxInfo?.let { info ->
                RtkSourceManager.startQx(
                    info.qxak,
                    info.qxas,
                    info.qxdsk,
                    info.qxdss,
                    info.qxid,
                    info.devtype,
                    this
                )
            }
        }

        fun sendActivation() {
            // Runs the activation task through the progress view model; the serial is empty if no
            // version info has arrived.
            start(ActiveTask(serialNumber))
        }

        fun setLinkEnabled(enable: Boolean) {
            rtkClient?.let {
                // Sends the "bs" command with the current revision and the on or off flag; does
                // nothing without a client.
                start(CommandMessage(it, "bs", versionNumber, enable))
            }
        }

        fun isLinkActive() = linkActive

        fun setLinkActive(active: Boolean) {
            linkActive = active
        }
    }
}
