/*
 * Runs an RTK base station over a Bluetooth link. Construction opens the link with a
 * MissionUploader as its processor, and records reaching onRecord go on to the RtcmListener by
 * type. Outgoing corrections, switches, positions and firmware chunks all go through the uploader.
 * Connection changes are reported, and optionally retried, only while connected is set.
 */
package app.protocol

import app.bluetooth.rtcm.Channel
import app.connection.BluetoothConnection
import app.connection.ConnectionCallbacks
import app.firmware.Upgradable
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RtcmStation(addr: String, private val listener: RtcmListener, private var autoReconnect: Boolean = false) : Channel, EventListener, ConnectionCallbacks.ByteWriter, ConnectionCallbacks.Listener, Upgradable {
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
        // connected starts true, so changes reach the listener until disconnect(false).
        connected = true
    }

    private var connectJob: Job? = null

    /**
     * On connect the engine sends its opening requests; on loss the client is disconnected first.
     * Only while connected is set does the listener hear the change and a reconnect get scheduled.
     */
    override fun onConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            rtkEngine.sendRequest35And26()
        } else {
            client.disconnect()
        }
        if (connected) {
            listener.onConnectionChanged(isConnected)
            if (!isConnected && autoReconnect) {
                // Try to reconnect after a short pause
                connectJob = GlobalScope.launch(Dispatchers.Main) {
                    // connectJob keeps only the latest retry, which is the one disconnect cancels.
                    delay(1000)
                    client.connect()
                }
            }
        }
    }

    /**
     * Other record types are dropped. PairRecord progress is first*100/second with kind 0, e.g. 3
     * of 4 gives 75.
     */
    override fun onRecord(data: Any) {
        when (data) {
            is ConfigInfo -> listener.apply {
                onPosition(data.toDataBlock())
                onPacket(data)
            }
            is VersionInfo -> listener.apply {
                onRawData(data)
                onText(data.protocol)
            }
            is PairRecord -> progressListener?.invoke(data.first * 100 / data.second, 0)
            is ByteArrayHolder -> listener.onRtcm(data.data)
        }
    }

    // The base's own commands (end the survey, stop its correction stream) have no frame in the
    // codec: they go out as switch frames (id 23) under codes chosen here, 52 and 53, value 0.
    override fun close() {
        rtkEngine.sendSwitch(52, 0)
    }

    override fun onEvent(data: Any) {

    }

    override fun onClose() {}

    override fun onReady(b: Boolean) {}

    fun reset() {}

    fun setEnabled(enabled: Boolean) {}

    /**
     * b becomes connected, so false also silences later changes. Either way autoReconnect is
     * cleared and any pending delayed retry is cancelled before the link closes.
     */
    fun disconnect(b: Boolean = true) {
        connected = b
        autoReconnect = false
        connectJob?.cancel()
        client.disconnect()
    }

    fun start() {
        disconnect(true)
    }

    override fun write(buf: ByteArray) {
        client.write(buf)
    }

    override fun sendRtcm(data: ByteArray) {
        rtkEngine.sendPayload(data, data.size)
    }

    override fun setProgressListener(callback: Function2<Int, Int, Unit>) {
        progressListener = callback
    }

    /**
     * The argument is ignored; the progress listener is simply dropped.
     */
    override fun clearProgressListener(callback: Function2<Int, Int, Unit>) {
        progressListener = null
    }

    override fun sendStream(inp: InputStream) {
        rtkEngine.startChunkUpload(210, inp)
    }

    override fun finishUpload() {
        rtkEngine.cancelChunkUpload()
    }

    fun stopStream() {
        rtkEngine.sendSwitch(53, 0)
    }

    fun sendPosition(latitude: Double, longitude: Double, altitude: Double) {
        rtkEngine.sendGeoTriple(latitude, longitude, altitude)
    }

}
