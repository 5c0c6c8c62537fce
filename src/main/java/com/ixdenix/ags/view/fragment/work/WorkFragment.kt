/*
 * Runs the crop-work screen: setupViews copies the current plan into editable fields, wires the
 * status panels and buttons, and subscribes to many DroneModel LiveData streams that refresh
 * panels, map overlays and state flags. Routes from RouteModel.routeResult are drawn on the canvas
 * and, for block plans, become workTrack and the plan's track strings, whose CRC32 is stored as
 * the navi id. Pressing go-work starts a handshake: it asks the drone for navi info and arms a
 * 7000 ms timeout, and the naviData observer compares the drone's count with the stored id before
 * gotoWork. Route uploads are finished in onLoadResult, which uses defaultTag to tell which upload
 * ended. Listeners added in setupViews are removed in onDestroyView, and the sortie observer added
 * in onResume is removed in onPause.
 */
package com.ixdenix.ags.view.fragment.work

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.util.Checksum
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.activity.SettingActivity
import com.ixdenix.ags.view.dialog.AgricultureParamDialog
import com.ixdenix.ags.view.dialog.CameraDialog
import com.ixdenix.ags.view.dialog.MessageListDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.dialog.MoveBreakPointPopup
import com.ixdenix.ags.view.dialog.NaviPopup
import com.ixdenix.ags.view.dialog.NavigationDialog
import com.ixdenix.ags.view.dialog.ParamSwitchDialog
import com.ixdenix.ags.view.dialog.PumpPopup
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.dialog.InfoPanel
import com.ixdenix.ags.view.fragment.MapBaseFragment
import com.ixdenix.ags.view.widget.RadarView
import com.ixdenix.api.widget.BatteryView
import com.ixdenix.api.widget.FlashLight
import com.ixdenix.api.widget.SignalView
import app.viewmodel2.DroneModel
import app.viewmodel2.NaviViewModel
import app.viewmodel2.RtkSourceManager
import device.DeviceUtils
import app.data.GeoUtils
import app.geometry.Point2
import app.geometry.Polygon2
import app.geometry.Segment
import app.viewmodel.ProgressTask
import kotlin.math.roundToInt
import app.map.BoardView
import overlay.MovePanel
import app.protocol.ByteShortPair
import app.protocol.BkInfo
import protocol.FlightStates
import app.protocol.ShortPairs
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.gps.TrackPoint
import app.gps.TrackStyle
import app.config2.AppConfig
import app.config2.ParamStore
import app.rtk.task.RtkStationTask
import app.rtk.task.NaviTask
import app.log.formatAreaWithUnit
import app.log.formatDuration
import app.log.logDebug
import app.log.PathConverter
import app.log.LogBuffer
import app.log.EventBus
import app.log.SortieState
import app.log.StatusPanel
import app.log.TrackFileWriter
import app.log.DelayedTaskHandler
import app.guide.RouteModel

/**
 * Acts as the click handler for every toolbar view wired in setupViews, and as the map click and
 * marker listener registered on canvas there and removed in onDestroyView.
 */
class WorkFragment : MapBaseFragment(LayoutIds.fragment_work), View.OnClickListener,
    BoardView.ClickListener, BoardView.MarkerListener {
    /**
     * Set only when the aux-point dialog in onMapClick is confirmed; it is an endpoint of both aux
     * routes and the preferred replan start in askReplan.
     */
    private var auxTarget: GeoUtils.LatLngAlt? = null
    /**
     * Projects geographic points to a local plane so onMapClick can run polygon containment tests
     * on the block and its obstacles.
     */
    private val coordinateConverter = GeoUtils.Projection()
    /**
     * The single id shared by checkTimeout, its id guard and the cancel call in the naviData
     * observer; all three must agree for the timeout to be cancelled.
     */
    private val checkTimeoutId = 0
    /**
     * Schedules checkTimeout when go-work is pressed; the naviData observer cancels it by id.
     */
    private val timeouts = DelayedTaskHandler()

    // 校验航线超时
    private val checkTimeout = DelayedTaskHandler.DelayedTask(checkTimeoutId, 7000L) { id ->
        if (id == checkTimeoutId) {
            showProgressDialog(getString(StringIds.work_check_plan_prompt_fail), WorkFragmentEmptyAction)
        }
    }
    /**
     * Backing list of the log adapter; updateLogs refills it in place, so the adapter keeps the
     * same reference and only needs notifyDataSetChanged.
     */
    private val logList = ArrayList<String>()
    /**
     * Captured once at construction: the first live log message, or an empty string when none
     * exists. setLogVisible will not open the hidden list for a label equal to it.
     */
    private val initialMessage: String = LogBuffer.liveMessages.value?.firstOrNull() ?: ""
    /**
     * Whether the lvLog list is currently shown; only setLogVisible changes it.
     */
    private var showRouteList = false
    /**
     * Changed only by updateEngineState for engine type 0 or 1; any other type leaves the previous
     * value, so the label and icon keep their last state.
     */
    private var engineIsStart = false
    /**
     * Editable copies of the plan values, seeded in setupViews and changed by the parameter
     * dialog. Which of each plain/Aux pair goes into the plan and into TrackStyle depends on the
     * variable-rate and fixed-flow switches in SortieState.
     */
    var planHeight = 0f
    var planSpeed = 0f
    var drugQuantity = 0f
    var drugQuantityAux = 0f
    var drugFix = 0f
    var drugFixAux = 0f
    /**
     * Read for mode, which is passed to both parameter dialogs, and for bsAddress, which
     * base-station calibration needs.
     */
    private lateinit var config: ParamStore
    private lateinit var panel: StatusPanel
    private lateinit var info: InfoPanel
    /**
     * Created only when getGroupOrNull returns a group.
     */
    private var movePanel: MovePanel? = null
    /**
     * Assigned in setupViews before any other use. It is replaced by block-plan route results,
     * offsetTrack and resetTrackOffset. Break-point indices from the drone index into this list.
     */
    private lateinit var workTrack: List<TrackPoint>    // 作业路线
    /**
     * Latest drone position taken from imuInfo; it is the start of the aux-end route and the
     * fallback replan start.
     */
    private var auxPoint: GeoUtils.LatLng2? = null
    /**
     * Both stay -1 until the first imuInfo arrives; ivGoWork refuses when the state is airborne or
     * workMode is 1.
     */
    private var workState = -1
    private var workMode = -1
    /**
     * Registered with EventBus under "sortie" only between onResume and onPause.
     */
    private val sortieObserver = Observer<Any> { showSortieInfo(it) }
    /**
     * Added to the current drone in setupViews and removed in onDestroyView, so the same instance
     * must be kept for removal.
     */
    private val connectionListener: (Boolean) -> Unit = WorkFragmentStartTelemetryAction
    lateinit var vm: RouteModel
    private lateinit var naviViewModel: NaviViewModel
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Index of the break point waiting to be passed; -1 means none. The imuInfo observer clears
     * the break point once the drone is past it.
     */
    private var pendingBreakIndex = -1
    /**
     * Last channelMapData value, passed to panel.bindData on each imuInfo update; null until the
     * first delivery.
     */
    private var extraStatus: ShortPairs? = null
    /**
     * Go-work handshake flags. naviChecked is set by ivGoWork and cleared in gotoWork;
     * naviReceived makes the naviData observer act on only the first reply after a request.
     */
    private var naviReceived = false
    private var naviChecked = false
    /**
     * True only when a non-null control mode reports isAuto.
     */
    private var manualMode = false
    private var panelUpdated = false
    /**
     * Value of parameter 42 and -1 until parameters arrive; it feeds the panel drone type and the
     * pump popup.
     */
    private var pumpType = -1
    /**
     * Set when a replan is confirmed; askReplan ignores clicks while it is set. The routeResult
     * observer uses it to reset the mission and refresh the checksum, then clears it.
     */
    private var replanning = false
    /**
     * Once a replan is confirmed it stays true, and onLoadResult then passes an empty name to
     * setPlan instead of the plan state.
     */
    private var artificial = false
    /**
     * postValue delivers to main-thread observers whatever thread it is called on, so
     * messageListener can feed planAuxStart and planAuxEnd through this value.
     */
    private val auxEvent = MutableLiveData<Int?>(null)
    /**
     * Only ByteShortPair messages count; their kind becomes the aux event, where 1 plans the start
     * route and 2 plans the end route.
     */
    private val messageListener: (Any) -> Unit = {
        if (it is ByteShortPair) {
            auxEvent.postValue(it.kind.toInt())
        }
    }
    /**
     * Numbers of "navi" and "conn" overlays drawn by the last drawTrack. clearTrack removes keys 0
     * until these counts, so they must match what was drawn.
     */
    private var naviSegmentCount = 0
    private var connectionCount = 0
    /**
     * Drone ids already set up by addDrones; insertion order is kept, and a repeated id is
     * skipped, so each drone gets syncState and setPlan once.
     */
    private val addedRouteIds = LinkedHashSet<Int>()
    /**
     * Accumulated latitude and longitude shifts confirmed through the navi popup. offsetTrack adds
     * them to every stored track point; resetTrackOffset zeroes them.
     */
    private var offsetX = 0.0
    private var offsetY = 0.0
    /**
     * Marks the pending upload as "route" or "aux_s"; onLoadResult finishes only "route" uploads
     * and resets the tag to empty after any result.
     */
    private var defaultTag = ""

    /**
     * Order matters: panels and adapter are built before the observers that feed them, and
     * workTrack is parsed before the routeResult and breakPoint observers, which read it.
     */
    override fun setupViews() {
        val plan = DroneModel.plan()
        SortieState.setSprayWidth(plan.width)
        planHeight = plan.height
        planSpeed = plan.speed
        drugQuantity = plan.drugQuantity
        drugQuantityAux = plan.drugQuantity
        drugFix = plan.drugFix.toFloat()
        drugFixAux = plan.drugFix.toFloat()
        SortieState.setSprayWidth(plan.width)
        SortieState.setQuantity(drugQuantity)
        (activity as BaseActivity).setFullscreen(true)
        (activity as MapBaseActivity).showLayoutOne()
        // The adapter wraps logList itself, so later in-place changes to logList show after
        // notifyDataSetChanged.
        adapter = ArrayAdapter(requireContext(), LayoutIds.item_log, logList)
        requireView().findViewById<ListView>(ViewIds.lvLog)!!.adapter = adapter
        panel = StatusPanel(
            requireView().findViewById<BatteryView>(ViewIds.ivBattery)!!,
            requireView().findViewById<TextView>(ViewIds.tvBattery)!!,
            requireView().findViewById<TextView>(ViewIds.tvHeight)!!,
            requireView().findViewById<TextView>(ViewIds.tvSpeed)!!,
            requireView().findViewById<TextView>(ViewIds.tvDist)!!,
            requireView().findViewById<TextView>(ViewIds.tvSpray)!!,
            requireView().findViewById<TextView>(ViewIds.tvTime)!!,
            requireView().findViewById<TextView>(ViewIds.tvGps)!!,
            requireView().findViewById<TextView>(ViewIds.tvArea)!!,
            requireView().findViewById<TextView>(ViewIds.tvDrug)!!,
            requireView().findViewById<SignalView>(ViewIds.ivSignal)!!,
            requireView().findViewById<TextView>(ViewIds.tvSignal)!!,
            requireView().findViewById<RelativeLayout>(ViewIds.layoutStatus),
            requireView().findViewById<TextView>(ViewIds.tvStatus),
            requireView().findViewById<TextView>(ViewIds.tvMode),
            requireView().findViewById<TextView>(ViewIds.tvNotice)
        )
        info = InfoPanel(requireView().findViewById<FrameLayout>(ViewIds.info_panel)!!)
        config = ParamStore(requireContext())
        // MovePanel is attached only when a group exists; otherwise movePanel stays null.
        val group = getGroupOrNull()
        if (group != null) {
            val moveView = MovePanel(requireView().findViewById<FrameLayout>(ViewIds.move_panel)!!)
            movePanel = moveView
            moveView.attach(group)
        }
        DroneModel.currentDrone()?.addConnectionListener(connectionListener)
        requireView().findViewById<ImageView>(ViewIds.ivCamera)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivMapSwitch)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivParam)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivUpload)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivCalibBs)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivTakeoff)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivGoWork)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivGoHome)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivLand)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivNavi)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivReplan)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivSetting)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivHover)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvGps)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvArea)!!.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.layoutInfo)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivSwitch)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivEngine)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivLog)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvSpray)!!.setOnClickListener(this)
        // Hidden until engineLiveData reports status 4.
        showEngineButton(false)

        canvas.invalidate()
        // RouteModel is activity-scoped, so it outlives this fragment's view; NaviViewModel is
        // scoped to this fragment.
        vm = ViewModelProvider(requireActivity()).get(RouteModel::class.java)
        naviViewModel = ViewModelProvider(this).get(NaviViewModel::class.java)

        observeLiveData(vm.routePixels) {
            if (it != null) drawCenters(it)
        }
        // Starts from the stored plan track; when that track is empty nothing is drawn here.
        workTrack = PathConverter.parseSegments(DroneModel.plan().track)
        if (workTrack.isNotEmpty()) drawTrack(workTrack)
        // A navi id of -1 means none is stored yet, so one is derived from the current plan track.
        if (vm.getNaviId() == -1) updateNaviChecksum()

        // Draws or clears the new route, then, for block plans, stores it as workTrack and the
        // plan track and pushes the plan to the drone. The replanning flag decides the mission
        // reset and the checksum refresh.
        observeLiveData(vm.routeResult) { list ->
            if (!list.isNullOrEmpty()) {
                // A list of more than 800 points is not drawn but is still stored below for block
                // plans; for example, 801 points give a toast and no lines, yet workTrack and the
                // plan track are replaced.
                if (list.size > 800) {
                    showToastResId(StringIds.track_too_many_points)
                } else {
                    drawTrack(list)
                }
            } else {
                clearTrack()
            }
            if (replanning) {
                DroneModel.currentDrone()?.resetMission()
            }
            if (!list.isNullOrEmpty() && isBlockPlan()) {
                workTrack = list
                DroneModel.plan().track = PathConverter.toStringArray(list)
                // The navi id is recomputed only for replans; other route results keep the
                // previous id even though the plan track changed.
                if (replanning) updateNaviChecksum()
                DroneModel.currentDrone()?.setPlan(DroneModel.plan(), DroneModel.planState())
            }
            replanning = false
        }

        if (DroneModel.block().blockType == Block.TYPE_BLOCK) {
            canvas.drawBlock("block", vm.blockEdges, true)
        }
        // Entries after the first in blockList are treated as obstacles, both here and in
        // onMapClick; each is drawn under the key barrier plus its position.
        val size = vm.blockList.drop(1).size
        for (i in 0 until size) {
            canvas.drawBarrier("barrier$i", vm.blockList.drop(1)[i], false)
        }

        droneCanvas.zoomTo(vm.blockEdges, true)

        // The calibration button shows only when a point exists, which calibrateBaseStation relies
        // on when it reads index 0.
        if (DroneModel.calibPoints().isNotEmpty()) {
            val node: GeoUtils.LatLng2 = DroneModel.calibPoints()[0]
            canvas.drawText("C", node.lat, node.lon, "C", Color.parseColor("#8000FF00"))
            requireView().findViewById<ImageView>(ViewIds.ivCalibBs)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvCalibBs)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(ViewIds.ivCalibBs)!!.visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.tvCalibBs)!!.visibility = View.GONE
        }

        canvas.addClickListener(this)

        // Each fix refreshes workState, workMode, auxPoint, the status panel, the radar and the
        // flow text, checks whether the pending break point is passed, and recomputes replan
        // visibility.
        observeLiveData(DroneModel.imuInfo) {
            workState = it.state
            workMode = it.workMode
            auxPoint = GeoUtils.LatLng2(it.latitude, it.longitude)
            panel.bindData(
                it,
                extraStatus,
                DroneModel.seedInfoLiveData.value,
                DroneModel.seedFlowLiveData.value,
                DroneModel.alarmLiveData.value,
                DroneModel.pumpBData.value
            )
            // The radar gets sourceType and dirType as its first and third values, each followed
            // by its distance.
            val frontDistance = it.sourceType
            val rearDistance = it.dirType
            requireView().findViewById<RadarView>(ViewIds.radar)!!
                .setValues(frontDistance, it.sourceDistance, rearDistance, it.dirDistance)
            requireView().findViewById<TextView>(ViewIds.tvFlow)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvFlow)!!.text = SortieState.formatFlow(it.flowRate)
            // Example: a break point at index 5 sets pending to 5. Once waypointIndex is above 6
            // while workMode is 2 and pumpState is positive, the break point is cleared, and its
            // observer then removes the marker.
            val pending = pendingBreakIndex
            if (pending != -1 && it.waypointIndex > pending + 1 && it.workMode == 2 && it.pumpState > 0) {
                DroneModel.breakPoint().value = null
                pendingBreakIndex = -1
                canvas.removePoint("aux_route")
            }
            // The replan button can show only on the ground with workMode 1; updateReplanButton
            // adds the connection, block-plan and route-mode checks.
            updateReplanButton(!FlightStates.isInAir(it.state) && it.workMode == 1)
        }
        // Sets the initial visibility before any fix arrives, with the default show of true.
        updateReplanButton()

        observeLiveData(DroneModel.controlMode()) {
            manualMode = it != null && it.isAuto()
            updateReplanButton()
        }

        // Parameter 42 is read as the pump type for the panel and the pump popup.
        observeLiveData(DroneModel.params()) {
            if (it != null) SortieState.updateFromData(it)
            pumpType = it!!.getInt(42)
            panel.setDroneType(pumpType)
        }

        observeLiveData(DroneModel.seedStatusLiveData) {
            panel.setWeight(it)
            panelUpdated = true
        }

        observeLiveData(DroneModel.seedFlowLiveData) {
            panel.setWeightDetail(it)
            panelUpdated = true
        }

        observeLiveData(DroneModel.floatIntRecordLiveData) {
            panel.setWeightDetail(it)
        }

        observeLiveData(DroneModel.signalLiveData) {
            panel.setSignal(it)
        }

        observeLiveData(DroneModel.floatListLiveData) {
            panel.setArea(it)
        }

        // Newly seen drone ids get their one-time setup in addDrones.
        observeLiveData(DroneModel.droneIds()) {
            addDrones(it)
        }

        observeLiveData(DroneModel.settingsLiveData) {
            info.setData(it)
        }

        observeLiveData(DroneModel.versionInfo()) {
            info.setData(it)
        }

        observeLiveData(DroneModel.channelMapData) {
            extraStatus = it
        }

        observeLiveData(DroneModel.locateWarning) {
            SortieState.handleAlert(it)
        }

        // Status 4 shows the engine button; type drives the start/stop label and the enabled
        // state.
        observeLiveData(DroneModel.engineLiveData) {
            info.setData(it)
            showEngineButton(it.status.toInt() == 4)
            updateEngineState(it.type.toInt())
        }

        observeLiveData(DroneModel.batteryLiveData) {
            info.setData(it)
        }

        // Any positive RTK state value makes the flash light blink once per update.
        observeLiveData(RtkSourceManager.state()) {
            if (it > 0) {
                requireView().findViewById<FlashLight>(ViewIds.flashLight)!!.flash()
            }
        }

        // The base station marker reuses the key "bs", so each update redraws the one marker.
        observeLiveData(DroneModel.baseStationLiveData) {
            canvas.drawText("bs", it.lat, it.lon, "B", 2147483392)
        }

        // Every non-null locate warning also goes to the on-screen log buffer.
        observeLiveData(DroneModel.locateWarning) {
            if (it != null) LogBuffer.log(requireContext(), it)
        }

        // Null removes the marker. Otherwise the marker is drawn, the index is kept as pending
        // only when it falls inside workTrack, and RouteModel gets the point with the index plus
        // one.
        observeLiveData(DroneModel.breakPoint()) {
            if (it == null) {
                canvas.removePoint("break_point")
            } else {
                drawBreakPoint(it.latitude, it.longitude)
                if (it.index < workTrack.size) {
                    pendingBreakIndex = it.index.toInt()
                }
                vm.setBreakPoint(GeoUtils.LatLngAlt(it.latitude, it.longitude, it.altitude.toDouble()))
                vm.setBreakIndex(it.index + 1)
            }
        }

        // Cleared before observing, so the first delivery is null and cannot start a work session;
        // that delivery still sets naviReceived, which ivGoWork resets before each request.
        DroneModel.naviData().value = null
        observeLiveData(DroneModel.naviData()) {
            // Any delivery, even one not asked for, cancels the check timeout and closes the
            // progress dialog.
            timeouts.cancel(checkTimeoutId)
            dismissProgress()
            logDebug(
                "recv wlData checkNaviId:$naviChecked receiveNaviId:$naviReceived vm.naviId:${vm.getNaviId()} it.naviId:${it?.count}"
            )
            // Acts only on the first non-null reply after go-work. A count different from the
            // local navi id means the drone holds another route, so the user must confirm before
            // work starts.
            if (!naviReceived && naviChecked && it != null) {
                if (vm.getNaviId() != it.count) {
                    MessageDialog(requireContext(), getString(StringIds.work_check_plan_number_confirm), false)
                        .setCancelOutside(true)
                        .setOnConfirm { gotoWork() }
                        .setOnCancel(WorkFragmentNoOpAction)
                        .show()
                } else {
                    gotoWork()
                }
            }
            naviReceived = true
        }

        // Count 1 draws the aux start marker and count 2 the aux end marker; any other count is
        // ignored.
        observeLiveData(DroneModel.auxPointData()) {
            if (it != null) {
                when (it.count) {
                    1 -> canvas.drawMarker("S_AUX", it.latitude, it.longitude, ResourceIds.ic_aux_start, 200)
                    2 -> canvas.drawMarker("E_AUX", it.latitude, it.longitude, ResourceIds.ic_aux_end, 200)
                }
            }
        }

        observeLiveData(LogBuffer.liveMessages) {
            updateLogs(it)
        }
        // Seeds the list from the buffer in reverse order before any live update arrives.
        updateLogs(LogBuffer.messages.reversed())

        // Hides the list that updateLogs may have just opened; if it is already hidden this
        // returns at once.
        setLogVisible(false, "")
        canvas.addMarkerListener(this)
        DroneModel.currentDrone()?.addMessageListener(messageListener)

        observeLiveData(auxEvent) {
            if (it != null) {
                when (it) {
                    1 -> planAuxStart()
                    2 -> planAuxEnd()
                }
            }
        }
    }

    /**
     * As written it returns null, so setupViews does not create a MovePanel.
     */
    fun getGroupOrNull(): ViewGroup? = null

    private fun showEngineButton(visible: Boolean) {
        requireView().findViewById<ImageView>(ViewIds.ivEngine)!!.visibility =
            if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.tvEngine)!!.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun dismissProgress() {
        hideProgressDialog()
    }

    private fun showProgress(msg: String) {
        showProgressDialog(msg)
    }

    /**
     * Bits of parameter 62 become three flags and parameter 27 becomes the speaker setting.
     * Example: safety 5 gives break 1, remote 0 and exec 1. Nothing opens until parameters have
     * arrived.
     */
    private fun showSwitchDialog() {
        val params = DroneModel.params().value ?: return
        val safety = params.getInt(62)
        val params2 = DroneModel.params().value ?: return
        val speaker = params2.getInt(27)
        val breakFlag = safety and 1
        val remoteFlag = if ((safety and 2) != 0) 1 else 0
        val execFlag = if ((safety and 4) != 0) 1 else 0
        ParamSwitchDialog(requireContext(), breakFlag, remoteFlag, execFlag, speaker)
            .setListener(WorkFragmentSendFlagsAction)
            .show()
    }

    /**
     * The button is re-enabled on every call. Types 0 and 1 set the engine flag; any other type
     * disables the button and keeps the last label and icon.
     */
    private fun updateEngineState(state: Int) {
        requireView().findViewById<ImageView>(ViewIds.ivEngine)!!.isEnabled = true
        when (state) {
            0 -> engineIsStart = false
            1 -> engineIsStart = true
            else -> requireView().findViewById<ImageView>(ViewIds.ivEngine)!!.isEnabled = false
        }
        requireView().findViewById<TextView>(ViewIds.tvEngine)!!.text =
            getString(if (engineIsStart) StringIds.engine_stop else StringIds.engine_start)
        val resId = if (engineIsStart) ResourceIds.ic_engine_on else ResourceIds.ic_engine_off
        requireView().findViewById<ImageView>(ViewIds.ivEngine)!!.setImageResource(resId)
    }

    /**
     * Does nothing without a track. Track plans take the height of their first point, while other
     * plans use the edited planHeight.
     */
    private fun showUploadDialog() {
        if (workTrack.isEmpty()) return
        val height = if (isTrackPlan()) workTrack[0].height else planHeight
        NavigationDialog(
            requireContext(),
            config.mode,
            height,
            planSpeed,
            drugQuantity,
            drugQuantityAux,
            drugFixAux,
            drugFix,
            config.mode
        ).setOnConfirm(WorkFragmentUploadRouteAction(this)).show()
    }

    private fun isTrackPlan(): Boolean = DroneModel.block().blockType == Block.TYPE_TRACK

    private fun isBlockPlan(): Boolean = DroneModel.block().blockType == Block.TYPE_BLOCK

    /**
     * The parameter request is only sent; the dialog opens at once with the current field values
     * and does not wait for a reply.
     */
    private fun openParamDialog() {
        DroneModel.currentDrone()?.requestParams()
        showParamDialog()
    }

    /**
     * infoType 1 selects info page 2 and infoType 2 selects page 3; any other type or missing data
     * does nothing.
     */
    private fun showInfo() {
        val data = DroneModel.imuInfo.value ?: return
        when (data.infoType) {
            1 -> info.select(2)
            2 -> info.select(3)
        }
    }

    /**
     * Each id is set up once. DroneModel.drone must return a drone for every listed id, or the
     * non-null assertion throws.
     */
    private fun addDrones(ids: List<Int>) {
        for (id in ids) {
            if (!addedRouteIds.contains(id)) {
                val drone = DroneModel.drone(id)!!
                CompletionObserver(id)
                drone.syncState()
                drone.setPlan(DroneModel.plan(), DroneModel.planState())
                addedRouteIds.add(id)
            }
        }
    }

    /**
     * In variable rate with flowMode 2 the fields are first refreshed from SortieState. On
     * confirm, variable rate sends drugQuantityAux and drugFix to the plan, otherwise drugQuantity
     * and drugFixAux; the fix is rounded, so 2.6 becomes 3. The new TrackStyle is then sent to the
     * drone.
     */
    private fun showParamDialog() {
        val variableRate = SortieState.isVariableRate()
        if (variableRate && DroneModel.imuInfo.value?.flowMode == 2) {
            drugFix = SortieState.getFixValue()
            drugFixAux = SortieState.getFixValue()
            drugQuantityAux = SortieState.getQuantity()
            drugQuantity = SortieState.getQuantity()
        }
        AgricultureParamDialog(
            requireContext(),
            DroneModel.block().blockType,
            config.mode,
            planHeight,
            planSpeed,
            drugQuantity,
            drugFixAux,
            drugQuantityAux,
            drugFix,
            config.mode,
            variableRate
        ).setListener { height, speed, quantity, fixAux, quantityAux, fix ->
            planHeight = height
            planSpeed = speed
            drugQuantity = quantity
            drugFixAux = fixAux
            drugQuantityAux = quantityAux
            drugFix = fix
            val plan = DroneModel.plan()
            plan.height = height
            plan.speed = speed
            plan.drugQuantity = if (variableRate) drugQuantityAux else drugQuantity
            plan.drugFix = (if (variableRate) drugFix else drugFixAux).roundToInt()
            DroneModel.currentDrone()?.setNaviProperties2(buildRouteParam())
        }.show()
    }

    /**
     * When the fixed-flow config is on, it also writes drugFix and drugQuantityAux into
     * SortieState. For block plans it overwrites every workTrack point height with planHeight; the
     * fallback from 0 to 3 applies only to the TrackStyle height.
     */
    private fun buildRouteParam(): TrackStyle {
        val fixedFlow = SortieState.isConfigOn()
        val fix = if (fixedFlow) drugFix else drugFixAux
        if (fixedFlow) {
            SortieState.setFixValue(drugFix)
            SortieState.setQuantity(drugQuantityAux)
        }
        val height = if (planHeight == 0f) 3f else planHeight
        val speed = planSpeed
        val width = DroneModel.plan().width
        val quantity = if (SortieState.isVariableRate()) drugQuantityAux else drugQuantity
        val naviId = vm.getNaviId()
        val blockType = DroneModel.block().blockType
        val param = TrackStyle(height, speed, width, quantity, fix, naviId, blockType)
        if (isBlockPlan()) {
            for (point in workTrack) {
                point.height = planHeight
            }
        }
        param.points = workTrack
        param.limit = DroneModel.block().blockType
        return param
    }

    /**
     * Stores the checksum of the plan's current track as the local navi id, which the naviData
     * handshake compares with the drone's count.
     */
    private fun updateNaviChecksum() {
        vm.setNaviId(trackChecksum(DroneModel.plan().track))
    }

    // 航线校验值
    private fun trackChecksum(track: Array<String>): Int {
        // Joining with "-" keeps element boundaries, and toByteArray uses UTF-8. Any change to any
        // coordinate string changes the CRC, and toInt keeps its low 32 bits.
        val bytes = track.toList().joinToString("-").toByteArray()
        return Checksum.crc32(bytes, 0, bytes.size).toInt()
    }

    /**
     * points must be non-empty because the first point is read. Each segmentEnd point closes a
     * polyline, and colours alternate red then blue. For block plans, a connection starts where
     * spraying turns off and collects points until spraying resumes; for example, spray flags
     * T,T,F,F,T give one connection of the points at positions 2, 3 and 4.
     */
    private fun drawTrack(points: List<TrackPoint>) {
        clearTrack()
        val segment = ArrayList<TrackPoint>()
        val connections = ArrayList<MutableList<TrackPoint>>()
        var spray = points[0].spraying
        var red = true
        var index = 0
        for (point in points) {
            segment.add(point)
            if (isBlockPlan()) {
                if (spray && !point.spraying) {
                    connections.add(mutableListOf(point))
                } else if (!spray) {
                    connections.lastOrNull()?.add(point)
                }
            }
            if (point.segmentEnd) {
                val color = if (!red) Color.BLUE else Color.RED
                red = !red
                canvas.drawLines("navi$index", segment, color, 6f)
                index++
                segment.clear()
            }
            spray = point.spraying
        }
        // A trailing run with no segmentEnd is drawn as one more polyline, so naviSegmentCount
        // counts it.
        if (segment.isNotEmpty()) {
            canvas.drawLines("navi$index", segment, if (!red) Color.BLUE else Color.RED, 6f)
            index++
        }
        naviSegmentCount = index
        for ((i, connection) in connections.withIndex()) {
            canvas.drawLine("conn$i", connection, Color.WHITE, 110, 7f)
        }
        connectionCount = connections.size
        canvas.drawText("start", points[0].lat, points[0].lon, "S", 2135180356)
        val last = points.last()
        canvas.drawText("end", last.lat, last.lon, "E", 2135180356)

        // Route mode 3 also hands the drawn points back to RouteModel.
        if (vm.routeMode == 3) vm.setRoutes(points)
    }

    /**
     * Removes only the numbered navi and conn overlays; the start and end labels keep their fixed
     * keys.
     */
    private fun clearTrack() {
        for (k in 0 until naviSegmentCount) {
            canvas.removePoint("navi$k")
        }
        naviSegmentCount = 0
        for (k in 0 until connectionCount) {
            canvas.removePoint("conn$k")
        }
        connectionCount = 0
    }

    /**
     * Drops all confirmed offsets and re-reads the stored track; if applyTrackOffset already saved
     * a shifted track, that shifted track is what comes back.
     */
    private fun resetTrackOffset() {
        offsetX = 0.0
        offsetY = 0.0
        workTrack = PathConverter.parseSegments(DroneModel.plan().track)
        drawTrack(workTrack)
    }

    /**
     * Routes from the drone's last fix to the aux target. The drawn line adds the live position at
     * its end, and only a non-empty route is uploaded, as navi type 3. Without both points it only
     * enables the aux end on the drone.
     */
    private fun planAuxEnd() {
        if (auxPoint != null && auxTarget != null) {
            DroneModel.currentDrone()?.setAuxEndEnabled(false)
            val points = vm.routeBetween(auxPoint!!, auxTarget!!)
            val line = ArrayList<TrackPoint>()
            line.addAll(points)
            val position = DroneModel.currentDrone()?.imuFeed?.value
            if (position != null) {
                line.add(TrackPoint(position.latitude, position.longitude, false, 0))
            }
            canvas.drawLine("aux_route", line, Color.YELLOW)

            if (points.isNotEmpty()) uploadAuxRoute(3, points)
        } else {
            DroneModel.currentDrone()?.setAuxEndEnabled(true)
        }
    }

    /**
     * Routes from the aux target to the work start, or to the first route point when none is set,
     * and draws it with the drone fix in front. A non-empty route is uploaded as navi type 2.
     * routeResult must already hold a list here.
     */
    private fun planAuxStart() {
        if (auxPoint != null && auxTarget != null) {
            DroneModel.currentDrone()?.setAuxStartEnabled(false)
            val route = vm.routeResult.value!!
            val start: GeoUtils.LatLng2? =
                if (vm.getWorkStart() != null) vm.getWorkStart() else route[0]
            val points = vm.routeBetween(auxTarget!!, start!!)
            val line = ArrayList<TrackPoint>()
            if (auxPoint != null) {
                line.add(TrackPoint(auxPoint!!.lat, auxPoint!!.lon, false, 0))
            }
            line.addAll(points)
            canvas.drawLine("aux_route", line, Color.YELLOW)

            if (points.isNotEmpty()) uploadAuxRoute(2, points)
        } else {
            DroneModel.currentDrone()?.setAuxStartEnabled(true)
        }
    }

    /**
     * Acts only on a selected result of a "route" upload: it announces and records the upload,
     * saves the plan as new when planId is 0 and as an update otherwise, and continues to work if
     * the go-work handshake was pending.
     */
    override fun onLoadResult(selected: Boolean, path: String?) {
        super.onLoadResult(selected, path)
        if (defaultTag == "route" && selected) {
            EventBus.postVoice(getString(StringIds.voice_route_uploaded))
            (activity as MapBaseActivity).onRouteUploaded()
            DroneModel.currentDrone()?.onRouteUploaded()
            logDebug("finish upload plan to fcu ${DroneModel.plan()}")
            val name = if (artificial) "" else DroneModel.planState()
            if (DroneModel.plan().planId == 0L) {
                launchJob { uploadWorkPlanOnTaskResult() }
                DroneModel.currentDrone()?.setPlan(DroneModel.plan(), name)
            } else {
                launchJob { updateWorkPlanOnTaskResult() }
                DroneModel.currentDrone()?.setPlan(DroneModel.plan(), name)
            }
            if (naviChecked) gotoWork()
            logDebug("checkNaviId:$naviChecked")
        }
        defaultTag = ""
    }

    /**
     * Order: command the drone, start the track writer, close the route and switch the activity to
     * work. Clearing naviChecked keeps later naviData deliveries from starting work again.
     */
    private fun gotoWork() {
        DroneModel.currentDrone()?.startWork()
        // The sortie file AgsApp uploads is written from here until the drone disarms.
        DroneModel.currentDrone()?.let { drone ->
            val now = System.currentTimeMillis()
            // The file name uses the serial, or the numeric id when the serial is empty, with the
            // start time in whole seconds.
            TrackFileWriter(requireContext(), drone.serial.ifEmpty { drone.id.toString() }, (now / 1000).toInt()).apply {
                writeInfo(DroneModel.plan().width, DroneModel.plan().height, now, DroneModel.plan().planId, DroneModel.block().blockId, DroneModel.block().localBlockId)
                start(drone)
            }
        }
        vm.routeClosed = true
        (activity as FlightAutoActivity).startWork()
        naviChecked = false
        logDebug("drone:" + DroneModel.currentDrone() + " gotoWork(去作业)")
    }

    /**
     * Cancels the drone's pending tasks and resets its route before queuing a new NaviTask; the
     * "route" tag lets onLoadResult finish the upload. The start position is null until the drone
     * has reported a fix.
     */
    fun uploadRouteFromDialog() {
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            drone.cancelTasks()
            defaultTag = "route"
            logDebug("upload navi checkNaviId:$naviChecked")
            drone.resetRoute()
            val routeTask = NaviTask(drone, DroneModel.plan().routeMode)
            val position = drone.imuFeed.value
            routeTask.setInputs(
                if (position != null) GeoUtils.LatLngAlt(position.latitude, position.longitude, position.height.toDouble()) else null,
                buildRouteParam()
            )
            enqueueTask(routeTask)
        }
    }

    /**
     * Each ask method shows a confirmation only when a drone is current; the chosen action
     * receives that drone.
     */
    private fun askTakeoff() {
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            MessageDialog(requireContext(), getString(StringIds.work_ask_takeoff))
                .setOnConfirm(WorkFragmentTakeOffAction(drone, this)).show()
        }
    }

    private fun askLand() {
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            MessageDialog(requireContext(), getString(StringIds.work_ask_land))
                .setOnConfirm(WorkFragmentLandAction(drone)).show()
        }
    }

    private fun askGoHome() {
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            MessageDialog(requireContext(), getString(StringIds.work_ask_gohome))
                .setOnConfirm(WorkFragmentGoHomeAction(drone)).show()
        }
    }

    /**
     * Views not listed here, or a null view, do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.ivCamera -> {
                CameraDialog.create(requireContext())
            }
            ViewIds.ivMapSwitch -> {
                (activity as MapBaseActivity).switchMap()
            }
            ViewIds.ivParam -> {
                openParamDialog()
            }
            ViewIds.ivUpload -> {
                showUploadDialog()
            }
            ViewIds.ivCalibBs -> {
                calibrateBaseStation()
            }
            // workTrack is published to DroneModel before takeoff is confirmed.
            ViewIds.ivTakeoff -> {
                DroneModel.setWorkTrack(workTrack)
                askTakeoff()
            }
            // Refused while airborne or in workMode 1. Otherwise it publishes the track, starts
            // the handshake and arms the timeout; the naviData observer or checkTimeout then ends
            // the progress prompt.
            ViewIds.ivGoWork -> {
                if (FlightStates.isInAir(workState) || workMode == 1) return
                DroneModel.setWorkTrack(workTrack)
                naviChecked = true
                naviReceived = false
                DroneModel.currentDrone()?.requestNaviInfo()
                timeouts.schedule(checkTimeout)
                showProgress(getString(StringIds.work_check_plan_prompt))
                logDebug("go(去作业) checkNaviId：$naviChecked")
            }
            ViewIds.ivGoHome -> {
                askGoHome()
            }
            ViewIds.ivLand -> {
                askLand()
            }
            ViewIds.ivHover -> {
                DroneModel.currentDrone()?.hover()
            }
            ViewIds.ivNavi -> {
                showNaviPopup()
            }
            ViewIds.ivReplan -> {
                askReplan()
            }
            ViewIds.ivSetting -> {
                (activity as BaseActivity).openActivity(SettingActivity::class.java)
            }
            ViewIds.tvGps -> {
                info.select(4)
            }
            ViewIds.layoutInfo -> {
                showInfo()
            }
            ViewIds.tvArea -> {
                info.select(1000)
            }
            ViewIds.ivSwitch -> {
                showSwitchDialog()
            }
            ViewIds.ivEngine -> {
                askEngine()
            }
            ViewIds.ivLog -> {
                // The "w" label lets the list open unless initialMessage is that same text.
                setLogVisible(!showRouteList, "w")
            }
            ViewIds.tvSpray -> {
                showPumpPopup()
            }
        }
    }

    /**
     * On confirm, the replan starts at the aux target if set, otherwise at the last drone fix. A
     * replan index of -1 replans the whole block; any other index replans from there. The result
     * arrives through routeResult, which clears replanning.
     */
    private fun askReplan() {
        if (replanning) return

        MessageDialog(requireContext(), getString(StringIds.work_replan)).setOnConfirm {
            replanning = true
            artificial = true
            val start: GeoUtils.LatLng2? = if (auxTarget == null) auxPoint else auxTarget
            if (start != null) {
                vm.setReplanStart(GeoUtils.LatLngAlt(start.lat, start.lon, 0.0))
            }
            if (vm.getReplanIndex() == -1) {
                vm.replan()
            } else {
                vm.replanFrom(vm.getReplanIndex(), vm.getWorkStart())
            }
            DroneModel.currentDrone()?.resetMission()
            DroneModel.currentDrone()?.enableRoute()
        }.show()
    }

    /**
     * br.index is the end vertex of the leg from index minus 1 to index. The point is projected
     * onto that leg; when isOutsideSpan reports false, it snaps to the nearer end. Near an end it
     * hops legs, carrying the remainder: with dist 0.4 going forward, it lands 0.6 past the end on
     * the next leg. It stops unchanged at the first or last leg.
     */
    private fun moveBreakPoint(br: BkInfo, direction: Int): BkInfo {
        val projection = GeoUtils.Projection()
        if (br.index < workTrack.size && br.index >= 1) {
            val start = projection.toLocalPoint(workTrack[br.index - 1])
            val end = projection.toLocalPoint(workTrack[br.index.toInt()])
            val dir = Point2.difference(end, start).normalize()
            var pos = Segment(start, end).closestPoint(projection.toLocalXY(br.latitude, br.longitude))
            if (!Segment(start, end).isOutsideSpan(pos)) {
                pos = if (pos.distance(start) > pos.distance(end)) end else start
            }
            val dist = if (direction == 0) pos.distance(end) else pos.distance(start)

            if (direction == 0) {
                if (dist < 1.0) {
                    // No leg follows the last vertex, so br is returned unchanged.
                    if (br.index >= workTrack.size - 1) return br
                    br.index++
                    pos = Point2.difference(projection.toLocalPoint(workTrack[br.index.toInt()]), end)
                        .normalize().scale(1 - dist).add2(end)
                } else {
                    pos.add2(dir)
                }
            } else if (dist < 1.0) {
                var index = br.index.toInt()
                // Index 1 is the first leg, so moving back stops there.
                if (index <= 1) return br
                index--
                br.index = index.toShort()
                pos = Point2.difference(projection.toLocalPoint(workTrack[br.index - 1]), start)
                    .normalize().scale(1 - dist).add2(start)
            } else {
                pos.subtract(dir)
            }

            // br is changed in place and the marker is redrawn, so cancelling in the popup must
            // redraw from its own copy.
            val latLng = projection.toGeoPoint(pos)
            br.latitude = latLng.lat
            br.longitude = latLng.lon
            drawBreakPoint(br.latitude, br.longitude)
        }
        return br
    }

    /**
     * Fields come from the leg start vertex: mode 4 for spraying, else 1. Route mode picks level,
     * flag and route type. Example: mode 5, a spraying point and lineWidth 2.35 give level 5, flag
     * 24 and type 3. A point that ends a segment forces kind 6.
     */
    private fun confirmBreakPoint(br: BkInfo) {
        val point = workTrack[br.index - 1]
        val mode = if (point.spraying) 4 else 1
        br.heading = planHeight
        br.speed = planSpeed
        br.groupId = workTrack.size.toShort()
        br.distance = planHeight
        var routeType = 2
        when (DroneModel.plan().routeMode) {
            0 -> {
                br.level = 4
            }
            2 -> {
                br.code = point.pumpTime.toShort()
                br.level = point.lineMission.toShort()
                br.flag = point.lineWidth.toInt().toShort()
                br.heading = point.height
                routeType = 8
            }
            3 -> {
                br.level = 1
                routeType = 8
            }
            4 -> {
                br.level = mode.toShort()
            }
            5 -> {
                br.level = (if (mode == 4) 5 else mode).toShort()
                br.flag = Math.round(point.lineWidth * 10).toShort()
                routeType = 3
            }
            else -> {
                br.level = mode.toShort()
                routeType = 3
            }
        }

        br.kind = (if (point.segmentEnd) 6 else routeType).toShort()
        Log.v("shero", "break point: $br planType:${vm.routeMode}")
        DroneModel.currentDrone()?.setBreakPoint(br)
    }

    /**
     * Only the first choice acts, and only when bsAddress contains a colon. The point comes from
     * calibPoints, which setupViews checks before showing the button.
     */
    private fun calibrateBaseStation() {
        RadioListDialog(requireContext(), getString(StringIds.work_calib_correct_bs))
            .setOnSelectListener { which, _ ->
                val node = DroneModel.calibPoints()[0]
                if (which == 0) {
                    if (config.bsAddress.contains(":")) {
                        enqueueTask(createCalibrateTask(node))
                    } else {
                        showToastResId(StringIds.calib_bs_address_invalid)
                    }
                }
            }.show()
    }

    private fun createCalibrateTask(point: GeoUtils.LatLngAlt): ProgressTask {
        return RtkStationTask(config.bsAddress, point)
    }

    /**
     * Needs a non-empty workTrack. Moving the popup previews through offsetTrack, confirming saves
     * through applyTrackOffset, and its action resets all offsets.
     */
    private fun showNaviPopup() {
        val node: GeoUtils.LatLng2 = workTrack[0]
        val navi = NaviPopup(node.lat, node.lon, canvas.bearing)
        navi.setPointListener { dLat, dLng -> offsetTrack(dLat, dLng) }
        navi.setConfirmListener { dLat, dLng -> applyTrackOffset(dLat, dLng) }
        navi.setActionListener { resetTrackOffset() }
        navi.show(requireContext())
    }

    /**
     * Opens only in pump stage or variable-rate mode, anchored to the spray text.
     */
    private fun showPumpPopup() {
        val pumpMode = SortieState.isPumpStage()
        val variableRate = SortieState.isVariableRate()
        if (pumpMode || variableRate) {
            PumpPopup.show(requireContext(), requireView().findViewById<TextView>(ViewIds.tvSpray)!!, pumpType)
        }
    }

    /**
     * Asks for the opposite of the current engine state and then sends it.
     */
    private fun askEngine() {
        val message = getString(if (engineIsStart) StringIds.engine_stop_confirm else StringIds.engine_start_confirm)
        MessageDialog(requireContext(), message).setOnConfirm {
            DroneModel.currentDrone()?.setEngine(!engineIsStart)
        }.show()
    }

    /**
     * Changes only when the state would differ. A closed list opens only for a label other than
     * initialMessage; an open list can always close.
     */
    private fun setLogVisible(show: Boolean, label: String) {
        val current = showRouteList
        if (show == current) return
        if (current || label != initialMessage) {
            showRouteList = show
            requireView().findViewById<ListView>(ViewIds.lvLog)!!.visibility =
                if (showRouteList) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds its TrackStyle straight from the plan with navi id 0 and the route mode as the last
     * argument. The "aux_s" tag makes onLoadResult skip route finishing.
     */
    private fun uploadAuxRoute(type: Int, path: List<TrackPoint>) {
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            defaultTag = "aux_s"
            val plan = DroneModel.plan()
            val routeTask = NaviTask(drone, plan.routeMode)
            val position = drone.imuFeed.value
            val start = if (position != null) GeoUtils.LatLngAlt(position.latitude, position.longitude, position.height.toDouble()) else null
            val routeParam = TrackStyle(
                if (plan.height == 0f) 3f else plan.height,
                plan.speed, plan.width, plan.drugQuantity, plan.drugFix.toFloat(), 0, plan.routeMode
            )
            routeParam.points = path
            routeParam.naviType = type
            routeTask.setInputs(start, routeParam)
            enqueueTask(routeTask)
        }
    }

    /**
     * Non-Sortie events are ignored. The dialog lists id, area with unit, flight time, and the
     * status pair from SortieState.
     */
    private fun showSortieInfo(obj: Any) {
        if (obj is Sortie) {
            val (title, value) = SortieState.buildSortieStatus(obj)
            val items = listOf(
                getString(StringIds.sortie_id) to obj.id,
                getString(StringIds.sortie_area) to requireContext().formatAreaWithUnit(obj.area.toFloat()),
                getString(StringIds.sortie_time) to formatDuration(obj.flightime, true),
                title to value
            )
            MessageListDialog(requireContext(), getString(StringIds.sortie_info), items).show()
        }
    }

    /**
     * The fixed key keeps a single break-point marker, which onMarker matches and the breakPoint
     * observer removes.
     */
    private fun drawBreakPoint(lat: Double, lng: Double) {
        canvas.drawText("break_point", lat, lng, "Br", 2147483392)
    }

    private fun drawCompletion(points: List<GeoUtils.LatLng2>) {
        canvas.drawLines("completion", points, Color.GREEN, 5f)
    }

    /**
     * Keys are numbered by position, so a shorter later list leaves earlier higher-numbered
     * markers in place.
     */
    private fun drawCenters(list: List<GeoUtils.LatLng2>) {
        for ((i, point) in list.withIndex()) {
            canvas.drawMarker("_center_$i", point.lat, point.lon, ResourceIds.ic_center, 197)
        }
    }

    /**
     * Offsets add up: confirming 0.0001 twice gives offsetX 0.0002. The shifted track is then
     * saved and its checksum becomes the new navi id.
     */
    private fun applyTrackOffset(dLat: Double, dLng: Double) {
        offsetX += dLat
        offsetY += dLng
        offsetTrack(0.0, 0.0)
        DroneModel.plan().track = PathConverter.toStringArray(workTrack)
        updateNaviChecksum()
    }

    private fun offsetTrack(dLat: Double, dLng: Double) {
        // Always rebuilds from the stored plan track rather than workTrack, so preview deltas do
        // not pile up between popup moves.
        val trackList = PathConverter.parseSegments(DroneModel.plan().track)
        val newTrack = ArrayList<TrackPoint>()
        for (item in trackList) {
            // Every per-point attribute is copied; only latitude and longitude move.
            val newPoint = TrackPoint(
                item.lat + offsetX + dLat,
                item.lon + offsetY + dLng,
                item.spraying,
                item.segment
            )
            newPoint.segmentEnd = item.segmentEnd
            newPoint.mode = item.mode
            newPoint.elevation = item.elevation
            newPoint.lineWidth = item.lineWidth
            newPoint.lineMission = item.lineMission
            newPoint.height = item.height
            newPoint.pumpTime = item.pumpTime
            newPoint.heightType = item.heightType
            newTrack.add(newPoint)
        }
        workTrack = newTrack
        drawTrack(newTrack)
        // Only track plans re-zoom to the moved route.
        if (DroneModel.block().blockType == Block.TYPE_TRACK) {
            droneCanvas.zoomTo(workTrack, true)
        }
    }

    /**
     * Any non-empty update tries to open the list, using its first line as the label.
     */
    private fun updateLogs(log: List<String>) {
        logList.clear()
        logList.addAll(log)
        adapter.notifyDataSetChanged()
        if (log.isNotEmpty()) {
            setLogVisible(true, log[0])
        }
    }

    /**
     * In a non-auto mode it offers the start and return helpers. In auto mode on block plans it
     * accepts an aux target only inside the block boundary and outside every obstacle. A null mode
     * does nothing.
     */
    override fun onMapClick(pt: GeoUtils.LatLng2) {
        val mode = DroneModel.controlMode().value
        if (mode != null && !mode.isAuto()) {
            RadioListDialog(requireContext(), "")
                .addItemWithTag(getString(StringIds.work_start_helper), "1")
                .addItemWithTag(getString(StringIds.work_return_helper), "2")
                .setOnSelectListener { _, tag ->
                    startHelper(tag, pt)
                }.show()
        }

        if (mode != null && mode.isAuto() && isBlockPlan()) {
            if (DroneModel.block().blockType == Block.TYPE_BLOCK) {
                val local = coordinateConverter.toLocalPoint(pt)
                val boundary = ArrayList<Point2>()
                coordinateConverter.toLocalList(vm.blockEdges, boundary)
                // Boundary and obstacles are projected with the same converter as the tapped
                // point, so containment is tested in one plane.
                if (Polygon2(boundary).contains(local)) {
                    var inObstacle = false
                    for (obstacle in vm.blockList.drop(1)) {
                        val polygon = ArrayList<Point2>()
                        coordinateConverter.toLocalList(obstacle, polygon)
                        if (Polygon2(polygon).contains(local)) {
                            inObstacle = true
                            break
                        }
                    }
                    if (inObstacle) {
                        showToast(getString(StringIds.work_aux_point_error_in_obstacle))
                        return
                    }
                } else {
                    showToast(getString(StringIds.work_aux_point_error_in_block))
                    return
                }
            }
            MessageDialog(requireContext(), getString(StringIds.work_set_aux_point))
                .setOnConfirm {
                    // auxTarget is set only here, and only after the user confirms.
                    auxTarget = GeoUtils.LatLngAlt(pt.lat, pt.lon, 0.0)
                    val target = auxTarget
                    if (target != null) {
                        canvas.drawMarker("AUX", target.lat, target.lon, ResourceIds.ic_aux_start, 200)
                    }
                }
                .show()
        }
    }

    /**
     * Visible only when connected, on a block plan, with routeMode 0 and the caller's show flag;
     * show defaults to true.
     */
    private fun updateReplanButton(show: Boolean = true) {
        val connected = DroneModel.isConnected()
        val selectable = connected && DroneModel.block().blockType == Block.TYPE_BLOCK && show &&
            vm.routeMode == 0
        requireView().findViewById<ImageView>(ViewIds.ivReplan)!!.visibility =
            if (selectable) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.tvReplan)!!.visibility =
            if (selectable) View.VISIBLE else View.GONE
    }

    /**
     * Listeners are removed from whichever drone is current now.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        canvas.removeClickListener(this)
        canvas.removeMarkerListener(this)
        DroneModel.currentDrone()?.removeMessageListener(messageListener)
        DroneModel.currentDrone()?.removeConnectionListener(connectionListener)
    }

    override fun onResume() {
        super.onResume()
        val appConfig = AppConfig(requireContext())
        // Map type 1 selects satellite; otherwise normal maps also go fullscreen on screens that
        // are not large.
        if (appConfig.getMapType() == 1) {
            (activity as MapBaseActivity).setSatellite(true)
            (activity as MapBaseActivity).applyMapType()
        } else {
            val mapAct = activity as MapBaseActivity
            mapAct.setSatellite(false)
            if (!DeviceUtils.isLargeScreen(requireContext())) {
                mapAct.setFullscreen(true)
            }
        }
        val drone = DroneModel.currentDrone()
        if (drone != null) {
            drone.requestStatus()
            drone.requestParams()
        }
        // observeForever needs the removal in onPause, or the observer stays registered after the
        // fragment pauses.
        EventBus.observeForever("sortie", sortieObserver)
    }

    override fun onPause() {
        super.onPause()
        EventBus.removeObserver("sortie", sortieObserver)
    }

    /**
     * Opens the adjust popup only for the break-point marker while a break point exists and the
     * fragment is attached.
     */
    override fun onMarker(marker: String) {
        val point = DroneModel.breakPoint().value
        if (point != null && context != null && marker == "break_point") {
            val popup = MoveBreakPointPopup(point)
            popup.setAdjustListener { br, direction -> moveBreakPoint(br, direction) }
            popup.setCancelListener {
                drawBreakPoint(it.latitude, it.longitude)
            }
            popup.setConfirmListener {
                confirmBreakPoint(it)
            }
            popup.show(requireContext())
        }
    }

    /**
     * Only tags "1" and "2" reach the drone, as their integer value with the tapped point.
     */
    private fun startHelper(tag: String, pt: GeoUtils.LatLng2) {
        when (tag) {
            "1", "2" -> {
                DroneModel.currentDrone()?.startHelper(tag.toInt(), pt)
            }
        }
    }

    /**
     * Wraps drawCompletion in an Observer tied to one drone id.
     */
    private inner class CompletionObserver(private val droneId: Int) {
        private val observer = Observer<List<GeoUtils.LatLng2>> { drawCompletion(it) }
    }
}
