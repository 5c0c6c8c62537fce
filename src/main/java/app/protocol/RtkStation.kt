package app.protocol

import app.bluetooth.rtcm.Channel
import app.connection.BluetoothConnection
import app.connection.Connection
import app.firmware.Upgradable
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Connects as soon as it is built; connected starts true and gates every listener connection
 * notice.
 */
class RtkStation(addr: String, private val listener: RtcmListener, private var autoReconnect: Boolean = false) : Channel, EventListener, Connection.ByteWriter, Connection.ConnectionCallbacks, Upgradable {
    private var client: BluetoothConnection
    private val rtkEngine: MissionUploader
    private var connected: Boolean
    private var progressListener: ((Int, Int) -> Unit)? = null

    interface RtcmListener : Channel.ChannelListener {
        fun onPacket(packet: Any)
        fun onRawData(info: VersionInfo)
        fun onRtcm(frame: ByteArray)
    }

    init {
        this.client = BluetoothConnection(addr, this)
        this.rtkEngine = MissionUploader(3, 0, this, this)
        client.setProcessor(this.rtkEngine)
        client.connect()
        connected = true
    }

    private var connectJob: Job? = null

    /**
     * A lost channel is disconnected here even when no one is told about it.
     */
    override fun onChannelConnected(isConnected: Boolean) {
        if (isConnected) {
            rtkEngine.requestDeviceInfo()
        } else {
            client.disconnect()
        }
        // With connected false, neither a listener notice nor a reconnect happens.
        if (connected) {
            listener.onConnectionChanged(isConnected)
            if (!isConnected && autoReconnect) {
                // Try to reconnect after a short pause
                connectJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(1000)
                    client.connect()
                }
            }
        }
    }

    override fun onDataReceived(data: Any) {
        // Data of any other type is dropped.
        when (data) {
            is ConfigInfo -> listener.apply {
                onConfigBlock(data.toDataBlock())
                onPacket(data)
            }
            is VersionInfo -> listener.apply {
                onRawData(data)
                onProtocol(data.protocol)
            }
            is PairRecord -> progressListener?.invoke(data.first * 100 / data.second, 0)
            is RtcmFrame -> listener.onRtcm(data.data)
        }
    }

    fun close() {
        rtkEngine.requestConfigUpdate()
    }

    override fun onStateUpdated(data: Any) {

    }

    override fun reset() {}

    override fun setEnabled(enabled: Boolean) {}

    /**
     * autoReconnect is cleared and the job cancelled before disconnecting, so any disconnect
     * callback that follows schedules no reconnect.
     */
    fun setActive(b: Boolean = true) {
        connected = b
        autoReconnect = false
        connectJob?.cancel()
        client.disconnect()
    }

    override fun start() {
        setActive(true)
    }

    override fun write(buf: ByteArray) {
        client.write(buf)
    }

    override fun sendRtcm(data: ByteArray) {
        rtkEngine.sendData(data, data.size)
    }

    override fun setProgressListener(callback: Function2<Int, Int, Unit>) {
        progressListener = callback
    }

    override fun clearProgressListener(callback: Function2<Int, Int, Unit>) {
        progressListener = null
    }

    override fun sendStream(inp: InputStream) {
        rtkEngine.loadMissionFile(210, inp)
    }

    override fun startUpload() {
        rtkEngine.pauseUpload()
    }

    override fun stopStream() {
        rtkEngine.requestSysInfo()
    }

    fun sendPosition(latitude: Double, longitude: Double, altitude: Double) {
        rtkEngine.sendVector3(latitude, longitude, altitude)
    }

}
