package app.viewmodel2

import app.connection.ConnectionCallbacks
import app.data.LogFile
import app.gps.TrackPoint
import app.gps.TrackStyle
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

    /** Bytes read from the link for this drone. */
    fun onData(data: ByteArray) {
        uploader.onData(data)
    }

    // EventListener: onError carries the decoded records (the uploader's data path), onEvent
    // the short location frames, onClose the 5 s watchdog, onReady a drained queue.
    override fun onEvent(o: Any) {
        DroneModel.onRecord(this, o)
        notifyListeners(o)
    }

    override fun onError(o: Any) {
        if (o is VersionInfo) serial = o.serial ?: ""
        if (o is app.protocol.PositionRecord) pendingPosCount++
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

    override fun sendCommand(text: String) {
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

    fun startSensors() = uploader.sendRequest31()

    fun startSession() = uploader.sendRequest32()

    fun sendRtcm(data: ByteArray) = uploader.sendPayload(data, data.size)

    fun resetLink() = uploader.sendRequest35And26()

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
}
