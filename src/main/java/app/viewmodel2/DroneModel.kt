package app.viewmodel2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.connection.BaseConnection
import app.connection.ConnectionCallbacks
import app.device.DeviceBase
import app.gps.SampleStats
import app.protocol.ArrayPointTable
import app.protocol.BeaconList
import app.protocol.BkInfo
import app.protocol.ByteArrayPair
import app.protocol.ByteFloatRecord
import app.protocol.MixedRecord2
import app.protocol.TimedSample
import app.protocol.CalibrationEvent
import app.protocol.Counters
import app.protocol.DevInfo
import app.protocol.ExtendedStatus
import app.protocol.FloatIntRecord
import app.protocol.Header
import app.protocol.IntRecordA
import app.protocol.ListPointTable
import app.protocol.IntPair
import app.protocol.MeasurementSet
import app.protocol.PackedConfig
import app.protocol.Sample
import app.protocol.ShortRecord
import app.protocol.VectorInfo
import app.protocol.ShortQuad
import com.ixdenix.ags.model.QxInfo
import app.protocol.LogRecord
import app.protocol.MixedInfo
import app.protocol.ParamSet
import app.protocol.PointF2
import app.protocol.SegmentList
import app.protocol.ShortPairs
import app.protocol.StringIntRecord
import app.data.GeoUtils
import app.log.QxHelper
import app.log.EventBus
import app.ids.SessionState
import com.ixdenix.ags.model.BlockPlan
import com.ixdenix.ags.model.Plan
import app.protocol.SatelliteRecord
import app.protocol.VersionInfo
import app.util.MavlinkConnection

/**
 * The drone state every screen reads: the handset's link (controller), the drone sessions on it,
 * and LiveData with what the drones report. Bytes from the controller go to the session of their
 * system id; records the sessions decode are published here.
 */
object DroneModel : MavlinkConnection.ParamStore {
    /** The handset's link, picked by DeviceFeatures at startup; a link replaced is closed. */
    @get:JvmName("controllerValue")
    var controller: DeviceBase? = null
        set(value) {
            if (field != null && field != value) field?.onDetach()
            field = value
        }

    private val sessions = LinkedHashMap<Int, DroneObject>()

    /** The session that commands go to: the first drone heard, until it is lost. */
    @get:JvmName("activeDroneSessionValue")
    var activeDroneSession: DroneObject? = null
        private set

    /** Controller link state: 0 disconnected, 1 connecting, 2 connected. */
    val connectionState = MutableLiveData<Int>()

    /** Named link values (rssi, type, sn, pdt, location, ...) as the controller reports them. */
    val typeLiveData = MutableLiveData<Any>()

    @get:JvmName("pdtInfoLiveDataValue")
    val pdtInfoLiveData = MutableLiveData<String?>()

    /** True while a drone session is alive (records arrive within the uploader's 5 s watchdog). */
    val droneConnectedLiveData = MutableLiveData(false)

    /** System ids of the drones heard. */
    val trackListLiveData = MutableLiveData<List<Int>>(emptyList())

    /** Parameter table (id 30). */
    @get:JvmName("paramLiveDataValue")
    val paramLiveData = MutableLiveData<CalibrationEvent>()

    /** Flight status (id 3). */
    val imuInfo = MutableLiveData<ExtendedStatus>()

    val imuInfoData: LiveData<ExtendedStatus> get() = imuInfo
    val currentImu: MutableLiveData<ExtendedStatus> get() = imuInfo

    /** Product and version (id 35). */
    val versionInfoData = MutableLiveData<VersionInfo>()

    // The same records under the names the screens read them by.
    val paramData: MutableLiveData<CalibrationEvent> get() = paramLiveData
    val calibrationData: MutableLiveData<CalibrationEvent> get() = paramLiveData
    val flashLiveData: MutableLiveData<CalibrationEvent> get() = paramLiveData
    fun getCalibrationLiveData(): MutableLiveData<CalibrationEvent> = paramLiveData
    fun getSortieLiveData(): MutableLiveData<CalibrationEvent> = paramLiveData
    fun droneParams(): MutableLiveData<CalibrationEvent> = paramLiveData
    fun params(): MutableLiveData<CalibrationEvent> = paramLiveData
    val liveData: MutableLiveData<VersionInfo> get() = versionInfoData
    fun getVersionLiveData(): MutableLiveData<VersionInfo> = versionInfoData
    fun versionInfo(): MutableLiveData<VersionInfo> = versionInfoData

    /** Id 9 engine record (the engine page's values and lock time). */
    val engineLiveData = MutableLiveData<SatelliteRecord>()
    /** The base station's averaged position, kept when its survey is stopped. */
    val baseStationLiveData = MutableLiveData<SampleStats>()
    /** Id 15 settings. */
    val settingsLiveData = MutableLiveData<ParamSet>()
    /** Id 8 list (batteries). */
    val batteryLiveData = MutableLiveData<BeaconList>()
    /** Id -43 entry list (CAN). */
    val canData = MutableLiveData<SegmentList>()
    /** Id 7 channel map. */
    val channelMapData = MutableLiveData<ShortPairs>()
    /** Id 17 byte tables (channel settings). */
    val channelSettingsData = MutableLiveData<ByteArrayPair>()
    /** Id 33 pump pair. */
    val pumpData = MutableLiveData<PointF2>()
    fun getPumpOffsetLiveData(): MutableLiveData<PointF2> = pumpData
    /** Id 37 flow calibration result. */
    val flowCalibData = MutableLiveData<ByteFloatRecord>()
    /** Id 31 vertex list (PID table). */
    val paramTableLiveData = MutableLiveData<ArrayPointTable>()
    /** Id 51 named count (seeder status). */
    val seedStatusLiveData = MutableLiveData<LogRecord>()
    // Id 27 device frames, by the record their device type carries.
    val seedInfoLiveData = MutableLiveData<StringIntRecord>()
    fun getLiveDataB(): MutableLiveData<StringIntRecord> = seedInfoLiveData
    val seedFlowLiveData = MutableLiveData<FloatIntRecord>()
    val floatIntRecordLiveData: MutableLiveData<FloatIntRecord> get() = seedFlowLiveData
    fun getLiveDataC(): MutableLiveData<FloatIntRecord> = seedFlowLiveData
    val pumpBData = MutableLiveData<Header>()
    /** Id 27 alarm frames (device type 14): pump A's readings and warning bits. */
    val alarmLiveData = MutableLiveData<IntRecordA>()
    val pumpAData: MutableLiveData<IntRecordA> get() = alarmLiveData
    /** A pump's two readings and warning bits as the EFT page reads them: pump A (device type 14)
     * and the secondary pump B (device type 15). */
    class PumpStatus(val first: Int, val second: Int, val status: Int)
    val pumpStatusLiveData = MutableLiveData<PumpStatus>()
    val secondaryLiveData = MutableLiveData<PumpStatus>()
    /** Id 27 device type 17: the branches' error bits (second). */
    val branchData = MutableLiveData<IntPair>()
    val errorLiveData: MutableLiveData<IntPair> get() = branchData
    // The id 27 device frames under the names the status panel reads them by.
    @get:JvmName("liveDataAValue")
    val liveDataA: MutableLiveData<IntRecordA> get() = alarmLiveData
    @get:JvmName("liveDataBValue")
    val liveDataB: MutableLiveData<StringIntRecord> get() = seedInfoLiveData
    @get:JvmName("liveDataCValue")
    val liveDataC: MutableLiveData<FloatIntRecord> get() = seedFlowLiveData
    /** Id 24 warning (type, value, level, value); the work screens show the locating ones. */
    val locateWarning = MutableLiveData<ShortQuad?>()
    /** The link's signal level (the controller's "rssi", 0..99). */
    val signalLiveData = MutableLiveData<Int>()
    /** Id 39 list of values (the areas the status panel shows). */
    val floatListLiveData = MutableLiveData<List<Float>>()
    /** The RTK correction account the controller settings show. */
    val qxInfoData = MutableLiveData<QxInfo?>()
    /** The result of the last route upload; screens clear it before a new one. */
    val routeResult = MutableLiveData<Any?>()
    fun pendingResult(): MutableLiveData<Any?> = routeResult
    val flowStatusData = MutableLiveData<MixedInfo>()
    val liveDataM = MutableLiveData<Counters>()

    /** The settings screen's feeds. The motor table (route bundle record) is the "package". */
    val motorTableData = MutableLiveData<MeasurementSet?>()
    @get:JvmName("packageLiveDataProp")
    val packageLiveData: MutableLiveData<MeasurementSet?> get() = motorTableData
    fun getPackageLiveData(): MutableLiveData<MeasurementSet?> = motorTableData
    /** Device records (message 27): type 11 is read as the ECU, type 7 as the device config. */
    val ecuData = MutableLiveData<Sample?>()
    fun getEcuLiveData(): MutableLiveData<Sample?> = ecuData
    fun getDeviceStatusLiveData(): MutableLiveData<MixedInfo> = flowStatusData
    fun getDeviceDataLiveData(): MutableLiveData<Counters> = liveDataM
    val deviceConfigData = MutableLiveData<PackedConfig?>()
    fun getDeviceConfigLiveData(): MutableLiveData<PackedConfig?> = deviceConfigData
    fun getSeedDataLiveData(): MutableLiveData<FloatIntRecord> = seedFlowLiveData
    fun getSeedLiveData(): MutableLiveData<FloatIntRecord> = seedFlowLiveData
    fun getSeedConfigLiveData(): MutableLiveData<StringIntRecord> = seedInfoLiveData
    /** A seeder or seed type; no wire field is named "type": see where it is posted. */
    class TypeInfo(val type: Int)
    val seederData = MutableLiveData<TypeInfo>()
    fun getSeederLiveData(): MutableLiveData<TypeInfo> = seederData
    val seedTypeData = MutableLiveData<TypeInfo>()
    fun getSeedTypeLiveData(): MutableLiveData<TypeInfo> = seedTypeData
    /** The power source (1 battery, 2 engine); no wire field is named "brkCount": see where it is posted. */
    class PowerInfo(val brkCount: Int)
    val powerData = MutableLiveData<PowerInfo>()
    fun getPowerLiveData(): MutableLiveData<PowerInfo> = powerData

    /** The break point of the work in progress (TaskRealModel posts it). */
    val breakPointLiveData = MutableLiveData<BkInfo?>()
    fun breakPoint(): MutableLiveData<BkInfo?> = breakPointLiveData

    /** Set true to start the app upgrade check; the observer sets it back to false. */
    val appUpgradeCheckLiveData = MutableLiveData<Boolean>()
    private const val REASON_APP_OUTDATED = 70
    private var lastReason = 0

    /** The last RTCM correction forwarded to the drone (ms). */
    var lastRtcmTime = 0L
        private set

    fun setLastRtcmTime(time: Long) {
        lastRtcmTime = time
    }

    /**
     * Takes the corrections of the RTK source (RtkSourceManager: NTRIP caster, qx account) to the
     * drone; a source's message (a refused login) is shown where the account state is, as its error.
     */
    private val rtcmForwarder = object : BaseConnection.Listener {
        override fun onRtcmData(rtcm: ByteArray) {
            activeDroneSession?.sendRtcm(rtcm)
            lastRtcmTime = System.currentTimeMillis()
        }

        override fun onMessage(message: String?) {
            qxInfoData.postValue(QxInfo(0, 0L, "", "", "", "", "", "", "", "", "", "", 0L, true, 0, message))
        }
    }

    /** Corrections from an NTRIP caster. */
    fun connectServer(host: String, port: Int, mount: String, user: String, pass: String) {
        RtkSourceManager.startNtrip(host, port, mount, user, pass, rtcmForwarder)
    }

    /** The RTK account of the product number pn, from the server; a usable one is connected. */
    fun requestQxAuth(pn: String) {
        QxHelper.checkQxInfo(pn) { info ->
            qxInfoData.postValue(info)
            RtkSourceManager.connectByInfo(info, rtcmForwarder)
        }
    }

    /** The RTK account of the controller's product number. */
    fun requestQxInfo() = requestQxAuth(pdtInfoLiveData.value ?: "")

    /** Takes the corrections of the current source to the drone again. */
    fun startRtcmReceiver() = RtkSourceManager.subscribe(rtcmForwarder)

    // Work state: the plan and block being flown, their calibration points and the break-point comment.
    lateinit var workPlan: Plan
    lateinit var workBlock: BlockPlan
    var workCalib: List<GeoUtils.LatLngAlt> = emptyList()
    var workComment: String = ""
    var currentGroupId: Long? = null
    /** The handset's own position (RTK/GPS) while at work. */
    var workLocation: SampleStats? = null
        private set

    @JvmName("setWorkCommentValue")
    fun setWorkComment(comment: String) {
        workComment = comment
    }

    @JvmName("setCurrentGroupIdValue")
    fun setCurrentGroupId(groupId: Long?) {
        currentGroupId = groupId
    }

    fun setWorkLocation(stats: SampleStats?) {
        workLocation = stats
    }

    fun plan(): Plan = workPlan
    fun currentPlan(): Plan = workPlan
    fun setPlan(plan: Plan) {
        workPlan = plan
    }
    fun block(): BlockPlan = workBlock
    fun currentBlock(): BlockPlan = workBlock
    fun calibPoints(): List<GeoUtils.LatLngAlt> = workCalib

    @get:JvmName("isConnectedValue")
    val isConnected: Boolean get() = droneConnectedLiveData.value == true

    @get:JvmName("isLinkConnectedValue")
    val isLinkConnected: Boolean get() = connectionState.value == 2

    fun isConnected(): Boolean = isConnected

    fun isLinkConnected(): Boolean = isLinkConnected

    // The session accessors callers use; all reach the same session.
    @get:JvmName("activeDroneValue")
    val activeDrone: DroneObject? get() = activeDroneSession

    @get:JvmName("droneValue")
    val drone: DroneObject? get() = activeDroneSession

    fun drone(): DroneObject? = activeDroneSession

    fun drone(id: Int): DroneObject? = getDrone(id)

    fun getDrone(): DroneObject? = activeDroneSession

    /** System ids of the drones heard. */
    fun droneIds(): MutableLiveData<List<Int>> = trackListLiveData

    fun getActiveDroneSession(): DroneObject? = activeDroneSession

    fun activeSession(): DroneObject? = activeDroneSession

    fun currentDrone(): DroneObject? = activeDroneSession

    fun activeDroneSession(): DroneObject? = activeDroneSession

    fun getDrone(id: Int): DroneObject? = synchronized(sessions) { sessions[id] }

    fun getPdtInfoLiveData(): MutableLiveData<String?> = pdtInfoLiveData

    fun getParamLiveData(): MutableLiveData<CalibrationEvent> = paramLiveData

    /** Reconnects the saved link. */
    fun startSessionAlt(context: Context) {
        controller?.onAttach(context)
    }

    /** Opens a link of the given type ("bt" with an address, "usb", ...). */
    fun startSession(context: Context, type: String, device: String = "") {
        controller?.onConnect(context, type, device)
    }

    fun disconnectController() {
        controller?.onDetach()
    }

    fun pauseController() {
        controller?.pauseRouter()
    }

    /** Lets the link route drone bytes again after a settings page paused it. */
    fun startConnection() {
        controller?.resumeRouter()
    }

    /** True while a user is logged in to the server (sortie data can be uploaded). */
    val isLoggedIn: Boolean get() = SessionState.user != null

    fun sendCommand(msg: String, arg: String) {
        controller?.handleCommand(msg, arg)
    }

    /** Bytes to the link as they are. */
    fun sendData(data: ByteArray) {
        controller?.sendToLink(0, data)
    }

    fun requestDeviceInfo() {
        controller?.requestStatus()
    }

    fun requestPdtInfo() {
        controller?.requestId()
    }

    override fun onRawData(sysid: Int, data: ByteArray) {
        sessionFor(sysid).onData(data)
    }

    override fun onParamValue(name: String, value: Any) {
        when (name) {
            "connection" -> connectionState.postValue(value as Int)
            "pdt" -> pdtInfoLiveData.postValue(value as String)
            "rssi" -> signalLiveData.postValue(value as Int)
            else -> typeLiveData.postValue(value)
        }
    }

    private fun sessionFor(sysid: Int): DroneObject = synchronized(sessions) {
        sessions.getOrPut(sysid) {
            val writer = ConnectionCallbacks.ByteWriter { controller?.sendToLink(sysid, it) }
            DroneObject(sysid, writer).also {
                if (activeDroneSession == null) activeDroneSession = it
                trackListLiveData.postValue(sessions.keys.toList() + sysid)
            }
        }
    }

    /** A record a session decoded. */
    fun onRecord(drone: DroneObject, record: Any) {
        synchronized(sessions) {
            if (activeDroneSession == null) {
                activeDroneSession = drone
                droneConnectedLiveData.postValue(true)
            }
        }
        if (drone != activeDroneSession) return
        if (droneConnectedLiveData.value != true) droneConnectedLiveData.postValue(true)
        // The records the voice service speaks from: status, warnings, settings and the channel map.
        if (record is ExtendedStatus || record is ShortQuad || record is ParamSet || record is ShortPairs) EventBus.postVoice(record)
        when (record) {
            is CalibrationEvent -> paramLiveData.postValue(record)
            is ExtendedStatus -> {
                // A drone that reports the app outdated (status reason 70) starts the screens' app
                // upgrade check, once each time it begins to report it.
                val reason = record.reason.toInt()
                if (reason == REASON_APP_OUTDATED && lastReason != reason) appUpgradeCheckLiveData.postValue(true)
                lastReason = reason
                imuInfo.postValue(record)
            }
            is VersionInfo -> versionInfoData.postValue(record)
            is ParamSet -> settingsLiveData.postValue(record)
            is BeaconList -> batteryLiveData.postValue(record)
            is SegmentList -> canData.postValue(record)
            is ShortPairs -> channelMapData.postValue(record)
            is ByteArrayPair -> channelSettingsData.postValue(record)
            is PointF2 -> pumpData.postValue(record)
            is ByteFloatRecord -> flowCalibData.postValue(record)
            is ArrayPointTable -> paramTableLiveData.postValue(record)
            is LogRecord -> seedStatusLiveData.postValue(record)
            is ShortQuad -> locateWarning.postValue(record)
            // The break point the drone reports (id 14) when its route work is interrupted.
            is BkInfo -> workModel.applyAnchor(record)
            is SatelliteRecord -> engineLiveData.postValue(record)
            is MixedRecord2 -> naviInfoData.postValue(record)
            is TimedSample -> auxPointLiveData.postValue(record)
            is MeasurementSet -> motorTableData.postValue(record)
            is ListPointTable -> floatListLiveData.postValue(record.points.map { it.floatValue })
            is DevInfo -> when (val info = record.info) {
                is StringIntRecord -> seedInfoLiveData.postValue(info)
                is FloatIntRecord -> seedFlowLiveData.postValue(info)
                is Header -> {
                    pumpBData.postValue(info)
                    secondaryLiveData.postValue(PumpStatus(info.month, info.day, info.minute))
                }
                is MixedInfo -> flowStatusData.postValue(info)
                is Counters -> liveDataM.postValue(info)
                is IntRecordA -> {
                    alarmLiveData.postValue(info)
                    pumpStatusLiveData.postValue(PumpStatus(info.fieldB, info.fieldC, info.fieldF))
                }
                is Sample -> ecuData.postValue(info)
                is PackedConfig -> deviceConfigData.postValue(info)
                // The seeder's type is the record header's first kind byte; the seed type the
                // simple count's first value.
                is ShortRecord -> seederData.postValue(TypeInfo(info.kindA.toInt()))
                is IntPair -> {
                    seedTypeData.postValue(TypeInfo(info.first))
                    branchData.postValue(info)
                }
                // brkCount is the battery record's kind byte.
                is VectorInfo -> powerData.postValue(PowerInfo(info.kind.toInt()))
            }
        }
    }

    /** The session's watchdog fired: nothing heard for 5 s. */
    fun onDroneLost(drone: DroneObject) {
        synchronized(sessions) {
            if (drone == activeDroneSession) {
                activeDroneSession = null
                droneConnectedLiveData.postValue(false)
            }
        }
    }

    // Used by work
    /** The sorties flown in this session, for the work screen's history page. */
    private val sortieList = MutableLiveData<List<com.ixdenix.ags.model.SortieHistory>>()
    fun getSortieListLiveData(): MutableLiveData<List<com.ixdenix.ags.model.SortieHistory>> = sortieList

    /** The route being flown: its break point and the area it covers at the plan's width. */
    val workModel = TaskRealModel()
    fun setWorkTrack(track: List<app.gps.TrackPoint>) = workModel.init(System.currentTimeMillis(), track, workPlan.width)

    /** The drone's control mode, from the flight mode in its status. */
    class ControlMode(val flightMode: Int) {
        /** The AB (8, 9) and navigation (20-23) modes fly by themselves. */
        fun isAuto(): Boolean = flightMode == 8 || flightMode == 9 || flightMode in 20..23
    }
    private val controlModeData: LiveData<ControlMode> = Transformations.map(imuInfo) { ControlMode(it.flightMode) }
    fun controlMode(): LiveData<ControlMode> = controlModeData

    /** The route settings the drone holds (id 41, the reply to request 41); its first value
     * (count) is the route's navi id. */
    private val naviInfoData = MutableLiveData<MixedRecord2?>()
    fun naviData(): MutableLiveData<MixedRecord2?> = naviInfoData

    /** An aux point the drone reports (id 11): its kind (count: 1 start, 2 end) and position
     * (time: latitude, value: longitude). */
    private val auxPointLiveData = MutableLiveData<TimedSample?>()
    fun auxPointData(): MutableLiveData<TimedSample?> = auxPointLiveData

    // Used by plan
    /** The work state handed to the drone with a plan: the break-point comment of the work. */
    fun planState(): String = workComment
}
