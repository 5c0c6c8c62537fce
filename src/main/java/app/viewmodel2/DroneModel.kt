package app.viewmodel2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.connection.ConnectionCallbacks
import app.device.DeviceBase
import app.protocol.CalibrationEvent
import app.protocol.ExtendedStatus
import app.protocol.PositionRecord
import app.protocol.VersionInfo
import app.util.MavlinkConnection

/**
 * The drone state every screen reads: the handset's link (controller), the drone sessions on it,
 * and LiveData with what the drones report. Bytes from the controller go to the session of their
 * system id; records the sessions decode are published here.
 */
object DroneModel : MavlinkConnection.ParamStore {
    /** The handset's link, picked by DeviceFeatures at startup. */
    @get:JvmName("controllerValue")
    var controller: DeviceBase? = null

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
    @get:JvmName("abstractLiveDataValue")
    val abstractLiveData = MutableLiveData<CalibrationEvent>()

    /** Flight status (id 3). */
    val imuInfo = MutableLiveData<ExtendedStatus>()

    val imuInfoData: LiveData<ExtendedStatus> get() = imuInfo

    /** Position (id 12). */
    val positionData = MutableLiveData<PositionRecord>()

    /** Product and version (id 35). */
    val versionInfoData = MutableLiveData<VersionInfo>()

    @get:JvmName("isConnectedValue")
    val isConnected: Boolean get() = droneConnectedLiveData.value == true

    @get:JvmName("isConnectingValue")
    val isConnecting: Boolean get() = connectionState.value == 2

    fun isConnected(): Boolean = isConnected

    fun isConnecting(): Boolean = isConnecting

    // The session accessors callers use; all reach the same session.
    @get:JvmName("activeDroneValue")
    val activeDrone: DroneObject? get() = activeDroneSession

    val drone: DroneObject? get() = activeDroneSession

    fun getActiveDroneSession(): DroneObject? = activeDroneSession

    fun getActiveDrone(): DroneObject? = activeDroneSession

    fun activeSession(): DroneObject? = activeDroneSession

    fun currentDrone(): DroneObject? = activeDroneSession

    fun getDrone(id: Int): DroneObject? = synchronized(sessions) { sessions[id] }

    fun getController(): DeviceBase? = controller

    fun getPdtInfoLiveData(): MutableLiveData<String?> = pdtInfoLiveData

    fun getAbstractLiveData(): MutableLiveData<CalibrationEvent> = abstractLiveData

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
        if (drone != activeDroneSession) return
        if (droneConnectedLiveData.value != true) droneConnectedLiveData.postValue(true)
        when (record) {
            is CalibrationEvent -> abstractLiveData.postValue(record)
            is ExtendedStatus -> imuInfo.postValue(record)
            is PositionRecord -> positionData.postValue(record)
            is VersionInfo -> versionInfoData.postValue(record)
        }
    }

    /** The session's watchdog fired: nothing heard for 5 s. */
    fun onDroneLost(drone: DroneObject) {
        if (drone == activeDroneSession) droneConnectedLiveData.postValue(false)
    }
}
