package app.viewmodel2

import app.connection.ConnectionCallbacks
import app.data.LogFile
import app.gps.TrackPoint
import app.gps.TrackStyle
import androidx.lifecycle.MutableLiveData
import app.guide.TrackRecorder
import app.protocol.Coords
import app.protocol.ExtendedStatus
import app.protocol.Vector3
import app.protocol.Device
import app.protocol.EventListener
import app.protocol.MissionUploader
import app.protocol.QuadRecord
import app.protocol.VersionInfo
import java.io.InputStream

/**
 * One drone on the link: a MissionUploader runs its protocol; the records it decodes go to the
 * listeners (Device) and to DroneModel's LiveData, the frames it builds go out through writer.
 */
class DroneObject(val id: Int, writer: ConnectionCallbacks.ByteWriter) : Device(), EventListener {
    val uploader = MissionUploader(0, 1, this, writer)

    /** Product serial from the id 35 product info; "" until it arrives. */
    var serial: String = ""
        private set

    /** Positions (id 12) received and not yet taken by the work record. */
    var pendingPosCount: Int = 0

    private var breakPoint: app.protocol.BkInfo? = null

    /** This drone's own feeds, which the map base observes per drone: status (id 3), home point
     * (id 10), no-fly zones (id 48) and the track flown, cut where the pump state changes. */
    val imuFeed = MutableLiveData<ExtendedStatus>()
    val homePointFeed = MutableLiveData<Vector3>()
    val noFlyZoneFeed = MutableLiveData<Coords>()
    val trackData = MutableLiveData<List<TrackRecorder.TrackSegment>?>()
    private val flownTrack = TrackRecorder()

    /** Bytes read from the link for this drone. */
    fun onData(data: ByteArray) {
        uploader.onData(data)
    }

    // EventListener: onRecord carries the decoded records (the uploader's data path), onEvent
    // the short location frames, onClose the 5 s watchdog, onReady a drained queue.
    override fun onEvent(o: Any) {
        DroneModel.onRecord(this, o)
        notifyListeners(o)
    }

    override fun onRecord(o: Any) {
        if (o is VersionInfo) serial = o.serial ?: ""
        if (o is app.protocol.PositionRecord) pendingPosCount++
        when (o) {
            is ExtendedStatus -> {
                imuFeed.postValue(o)
                if (o.gpsState > 1) flownTrack.addPoint(o.latitude, o.longitude, o.pumpState > 0, 0, false) { trackData.postValue(it) }
            }
            is Vector3 -> homePointFeed.postValue(o)
            is Coords -> noFlyZoneFeed.postValue(o)
        }
        DroneModel.onRecord(this, o)
        notifyListeners(o)
        // A queued command that the drone acknowledged reports success to the command listeners.
        if (o is QuadRecord) notifyStatus(true)
    }

    override fun onClose() {
        DroneModel.onDroneLost(this)
    }

    override fun onReady(b: Boolean) {
        notifyStatus(b)
    }

    override fun cancelCommand(text: String) {
        when (text) {
            "upload_route" -> uploader.cancelMission()
            "upload_firmware" -> uploader.cancelChunkUpload()
            "read_log" -> uploader.stopSessionDownload()
            else -> LogFile.write("unknown drone command $text")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun callCommand(command: String, vararg params: Any?) {
        when (command) {
            "upload_route" -> uploader.uploadWaylineMission(params[0] as List<TrackPoint>, params[1] as Float)
            "upload_route_s" -> uploader.uploadMuxWaypoints49(params[0] as List<TrackPoint>, params[1] as Float, params[2] as Float)
            "upload_route_e" -> uploader.uploadMuxWaypoints50(params[0] as List<TrackPoint>, params[1] as Float, params[2] as Float)
            "upload_firmware" -> uploader.startChunkUpload(params[0] as Int, params[1] as InputStream)
            "read_log" -> uploader.startSessionDownloadAt(params[0] as Int)
            else -> LogFile.write("unknown drone command $command")
        }
    }

    // Parameters: the table is id 30; a write is an id 30 (tag 30) or id 31 (tag 31) frame
    // queued until the drone acknowledges it (id 21 kind 30/31), which then asks for the table.
    fun startTelemetry() = uploader.sendRequest30()

    fun requestParams() = uploader.sendRequest30()

    fun setPair(id: Int, value: Int) = uploader.sendChannelValue(id, value)

    fun setPairCmd(id: Int, value: Int) = uploader.sendTaggedValue(id, value)

    /** A parameter in its unit; scaled for the wire by key (tenths, or the calibrated ranges). */
    fun setFloatParam(id: Int, value: Float) = uploader.sendChannelRatio(id, value)

    fun setOffset(first: Float, second: Float) = uploader.enqueuePair(first, second)

    fun setParam(id: Int, value: Int) = setPair(id, value)

    fun setParam(id: Int, value: Float) = setFloatParam(id, value)

    /** The seeder/sprayer work mode is parameter 30 (the settings pages read it from there). */
    fun setDeviceMode(mode: Int) = setPair(30, mode)

    // The commands below have no frame of their own in the codec. Each goes out as a queued switch
    // frame (id 23: code, 16-bit value; acknowledged by id 21 kind 23 with the code) under a code
    // chosen here from those the uploader does not use (see the table at the end of the class).
    fun setTrackMode(mode: Int) = uploader.enqueueSwitch(SW_TRACK_MODE, mode)

    fun setHeightLimit(enabled: Int) = uploader.enqueueSwitch(SW_HEIGHT_LIMIT, enabled)

    /** Flight option [index] on or off. */
    fun setFlyParam(index: Int, enabled: Boolean) = uploader.enqueueSwitch(SW_FLY_PARAM, index shl 8 or (if (enabled) 1 else 0))

    /** ECU sub-command, with its value in the low byte. */
    fun setEcuInterface(command: Int, value: Int = 0) = uploader.enqueueSwitch(SW_ECU_INTERFACE, command shl 8 or (value and 0xFF))

    fun setEcuCommand(command: Byte) = uploader.enqueueSwitch(SW_ECU_COMMAND, command.toInt())

    /** A raw channel value (PWM microseconds, e.g. 1300..1700). */
    fun sendCmd(value: Int) = uploader.enqueueSwitch(SW_CHANNEL, value)

    fun setTestMode(mode: Int) = uploader.enqueueSwitch(SW_TEST_MODE, mode)

    fun setRequest(request: Int) = uploader.enqueueSwitch(SW_REQUEST, request)

    fun setAutoMode(enabled: Boolean) = uploader.enqueueSwitch(SW_AUTO_MODE, if (enabled) 1 else 0)

    fun setPackage(value: Int) = uploader.enqueueSwitch(SW_PACKAGE, value)

    /** Simulator mode (1) or flight (0), as last switched from the simulator page; the status
     * panel marks the flight mode "(SIM)" while it is on. */
    @get:JvmName("simModeValue")
    var simMode: Int = 0
        private set

    fun getSimMode(): Int = simMode

    fun setSimMode(mode: Int) {
        simMode = mode
        uploader.enqueueSwitch(SW_SIM_MODE, mode)
    }

    /** Clears the lock that the given warning put on the drone. */
    fun forceUnlock2(warningType: Int) = uploader.enqueueSwitch(SW_UNLOCK, warningType)

    fun setAuxStartEnabled(enabled: Boolean) = uploader.enqueueSwitch(SW_AUX_POINT, if (enabled) 1 else 0)

    fun setAuxEndEnabled(enabled: Boolean) = uploader.enqueueSwitch(SW_AUX_POINT, if (enabled) 3 else 2)

    /** Leaves the route and flies back along it (return to the route's start). */
    fun handleReturn() = uploader.enqueueSwitch(SW_RESET, RESET_RETURN)

    fun resetBoard() = uploader.enqueueSwitch(SW_RESET, RESET_BOARD)

    fun clearAll() = uploader.enqueueSwitch(SW_RESET, RESET_ALL)

    fun resetFlight() = uploader.enqueueSwitch(SW_RESET, RESET_FLIGHT)

    fun resetMission() = uploader.enqueueSwitch(SW_RESET, RESET_MISSION)

    /** Stops what the settings pages started: the queued writes and transfers. */
    fun stopProtocol() = cancelTasks()

    fun requestPidTable() = uploader.sendRequest31()

    fun requestPumpOffset() = uploader.sendRequest32()

    fun sendRtcm(data: ByteArray) = uploader.sendPayload(data, data.size)

    fun requestVersionInfo() = uploader.sendRequest35And26()

    // Flight control, chosen from the control frames (id 22) the codec has: takeoff is code 1
    // (the uploader follows it with code 2 after 3 s), land code 4, return home code 5, hover
    // code 6.
    fun takeOff() = uploader.sendControl1()

    fun land() = uploader.sendControl4()

    fun goHome() = uploader.sendControl5()

    fun hover() = uploader.sendControl6()

    fun takeOff2() = takeOff()

    fun land2() = land()

    fun goHome2() = goHome()

    fun setNaviProperties2(style: TrackStyle) = uploader.uploadNaviProperties(style)

    fun hasBreakPoint(): Boolean = breakPoint != null

    fun setBreakPoint(info: app.protocol.BkInfo?) {
        breakPoint = info
    }

    fun gotoBreakPoint() {
        breakPoint?.let { uploader.enqueueBreakpoint(it) }
    }

    fun cancelTasks() {
        uploader.cancelMission()
        uploader.cancelChunkUpload()
    }

    companion object {
        // Switch codes chosen for the commands above (the uploader's own use 1-5, 7-11, 15, 22,
        // 60, 70 and 71).
        const val SW_TRACK_MODE: Byte = 40
        const val SW_HEIGHT_LIMIT: Byte = 41
        const val SW_FLY_PARAM: Byte = 42
        const val SW_ECU_INTERFACE: Byte = 43
        const val SW_ECU_COMMAND: Byte = 44
        const val SW_CHANNEL: Byte = 45
        const val SW_TEST_MODE: Byte = 46
        const val SW_REQUEST: Byte = 47
        const val SW_AUTO_MODE: Byte = 48
        const val SW_PACKAGE: Byte = 49
        const val SW_AUX_POINT: Byte = 50
        const val SW_RESET: Byte = 51
        const val SW_UNLOCK: Byte = 54
        const val SW_SIM_MODE: Byte = 55
        const val RESET_RETURN = 1
        const val RESET_BOARD = 2
        const val RESET_ALL = 3
        const val RESET_FLIGHT = 4
        const val RESET_MISSION = 5
    }

    // Used by the measure and edit screens
    /** A no-fly zone of four corners (lat/lon pairs): its inside, or else its outside, is closed to the drone. */
    fun setZone(corners: DoubleArray, inside: Boolean) = uploader.sendAverageCoords(corners, inside)

    /** Starts the flown track afresh, for a drone the map begins to follow. */
    fun enableRoute() = clearPositions()



    /** Forgets the flown track, so the map drops it. */
    fun clearPositions() {
        flownTrack.clear()
        trackData.postValue(null)
    }

    // Used by settings
    // The codec has frames for these that nothing else sends; which frame carries which command is
    // chosen here from the callers' steps. Bump (pressure) calibration: the start is a pair frame
    // (id 33) with -1 as its second value, the confirmation the same value with 0.
    fun startBumpCalib(value: Float) = uploader.sendPairValueUnset(value)

    fun confirmBumpCalib(value: Float) = uploader.sendPairValueZero(value)

    fun setThrottle(value: Float) = startBumpCalib(value)

    fun setSpeedLimit(value: Float) = confirmBumpCalib(value)

    /** Pump calibration: both values in one queued pair frame (id 33). */
    fun calibratePump(first: Float, second: Float) = uploader.enqueuePair(first, second)

    /** Flow meter calibration: the step 14 range frame with the two entered values. */
    fun calibrateFlowMeter(first: Int, second: Int) = uploader.sendRange14(first, second)

    /** Pages through the drone's time records (id -105). */
    fun requestTimeRecords() = uploader.startTimeRecordQuery()

    /** Sets the number of the motor at index (sent 1-based). */
    fun setMotorNumber(index: Int) = uploader.setMotorNumber(index)

    // Resets and the channel test stop go out as the reset switch with values chosen after
    // those above (RESET_MISSION = 5): track 6, pressure 7, mode 8, stop run 9.
    fun resetTrack() = uploader.enqueueSwitch(SW_RESET, 6)

    fun resetPressure() = uploader.enqueueSwitch(SW_RESET, 7)

    fun resetMode() = uploader.enqueueSwitch(SW_RESET, 8)

    fun stopRun() = uploader.enqueueSwitch(SW_RESET, 9)

    /** The twelve channels' flags and numbers as one queued two-block frame (id -53). */
    fun setEcuMapping(flags: ByteArray, numbers: ByteArray) = uploader.enqueueBlock(flags, numbers)

    /** A seed parameter block: its index byte, then the 16-bit values (id 52). */
    fun writeEcuBlock(index: Int, data: ByteArray) = uploader.sendBytesPayload(index, data)

    /** An ECU value under its own code as a queued switch frame (codes 21, 24 are not the uploader's). */
    fun setEcuValue(code: Byte, value: Int) = uploader.enqueueSwitch(code, value)

    fun setEcuParam(code: Int, value: Int) = setEcuValue(code.toByte(), value)

    /** Level calibration offset, sent in tenths as parameter 9. */
    fun setLevel(offset: Float) = uploader.sendChannel9Value(offset)

    // Link control: control codes 80 (resume) and 81 (stop); the link code and the maintenance
    // reference go as control codes 83 and 84.
    fun resumeLink() = uploader.sendControl80Or81(true)

    fun stopLink() = uploader.sendControl80Or81(false)

    fun setLinkCode(code: Int) = uploader.sendControl83(code)

    fun setRefCode(code: Int) = uploader.sendControl84(code)


    // Used by work
    /** Drops a pending route upload; a stored break point stays, to be sent after the new route (RouteTask). */
    fun resetRoute() {
        uploader.cancelMission()
    }

    /** Asks for the status record (request 3) at once. */
    fun requestStatus() = uploader.sendRequest3()

    /** Asks for the status and the parameter table, for a drone the work screen takes on. */
    fun syncState() {
        requestStatus()
        requestParams()
    }

    // Go to work (fly the uploaded route) and the engine's start (1) / stop (0) are chosen from the
    // control frames (id 22) the codec has that nothing else sends: codes 8 and 105.
    fun startWork() = uploader.sendControl8()

    fun setEngine(start: Boolean) = uploader.sendControl105(start)

    /** Asks for the route settings the drone holds (request 41); the reply's first value is the navi id. */
    fun requestNaviInfo() = uploader.enqueueRequest41()

    /**
     * A helper point (1 start, 2 return) at pt: a location frame (message 11) of that kind, the
     * kind the drone reports its aux points back under.
     */
    fun startHelper(type: Int, pt: app.data.GeoUtils.LatLng2) = uploader.sendLocation(type, pt.lat, pt.lon)

    /** The route just uploaded is the one flown: the break point stored for it has been sent. */
    fun onRouteUploaded() {
        breakPoint = null
    }

    // Used by plan
    /** The plan this drone is handed to fly, with the work state it was handed with. */
    var plan: com.ixdenix.ags.model.Plan? = null
        private set
    var planState: String = ""
        private set

    fun setPlan(plan: com.ixdenix.ags.model.Plan, state: String) {
        this.plan = plan
        planState = state
    }

    /** Drops the plan and the route being sent to the drone. */
    fun clearPlan() {
        uploader.cancelMission()
        plan = null
        planState = ""
    }

    // Used by RTK corrections and the simulator's position screen
    /**
     * The simulator's position, picked on the map: a location frame (message 11: kind, longitude,
     * latitude) under kind 0, a kind chosen here as nothing in the code names one and the helper
     * points take 1 and 2.
     */
    fun setLatLng(lat: Double, lon: Double) = uploader.sendLocation(0, lat, lon)
}
