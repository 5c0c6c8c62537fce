/*
 * Links an RTK receiver on serial port /dev/ttyHS0 at 115200 baud to an RtkDriver, and relays RTCM
 * correction data from a polled network source. Serial bytes reach the driver through
 * RtkDataListener, and the driver's output is written back to the serial port through write.
 * RouteListener removes the "jm_station" and "jm_gps" values and sends them to the stream parser,
 * and passes every other value on. Poller data goes through RtcmForwarder to RtcmStream, which
 * sends it on and also hands it to the active drone session. onConnect or onAttach must set app
 * before startConnection uses it.
 */
package app.device

import android.content.Context
import android.util.Log
import app.bluetooth.SerialPort
import app.bluetooth.StreamChannel
import app.gps.SampleStats
import app.util.MavlinkConnection
import app.util.RtkDriver
import app.bluetooth.rtcm.ChannelListener
import app.connection.ConnectionCallbacks
import app.connection.Poller
import app.connection.BaseConnection
import app.viewmodel2.DroneModel
import app.viewmodel2.DroneObject
import app.viewmodel2.RtkSourceManager

class RtkReceiver(listener: MavlinkConnection.ParamStore) : DeviceBase(listener), ConnectionCallbacks.ByteWriter,
    ConnectionCallbacks.ByteProcessor {
    private var station: SimpleRtspClient.Station? = null
    private lateinit var app: Context

    private var connection: Poller? = null
    private var locationListener: ChannelListener.LocationListener? = null

    private val routeListener = RouteListener(listener, this)
    private val connectionListener = RtkDataListener(listener, this)
    private val serialPort = SerialPort("/dev/ttyHS0", 115200)

    private val driver = RtkDriver(this, routeListener)
    private val rtksParser = SimpleRtspClient()

    private val rtcmStream = RtcmStream()
    private val rtcmCallback = RtcmForwarder()
    private val channelListener = RtcmCallback()
    private val deviceState = DeviceState()

    fun setStation(station: SimpleRtspClient.Station?) {
        this.station = station
    }

    fun handleRtcm(rtcm: ByteArray) {
    }

    /**
     * Only "location" messages are handled, and their value must be a SampleStats or the cast
     * throws. Every other name is ignored.
     */
    private val callback = object : MessageCallback {
        override fun onMessage(name: String, value: Any) {
            when(name) {
                "location" -> {
                    val newLoc = value as SampleStats
                    locationListener?.onLocation(newLoc)
                }
            }
        }
    }

    override fun sendToLink(i: Int, data: ByteArray) {
        serialPort.write(data)
    }

    /**
     * The driver writes through this, so driver commands and sendToLink data share one serial
     * port.
     */
    override fun write(data: ByteArray) {
        serialPort.write(data)
    }

    override fun onConnect(context: Context, type: String, device: String) {
        app = context
        setup()
        startConnection()
    }

    override fun onAttach(context: Context) {
        app = context
        setup()
        startConnection()
    }

    override fun passThrough(data: ByteArray): ByteArray? {
        driver.feed(data)
        return null
    }

    override fun onDetach() {
        // The parser callback is cleared first so that results still being parsed cannot reach the
        // location listener after the port is closed.
        rtksParser.setCallback(null)
        serialPort.close()
        connection?.disconnect()
        connection = null
    }

    override fun handleCommand(cmd: String, value: String) {
        driver.sendCommand(cmd, value)
    }

    override fun requestStatus() {
        driver.requestStatus()
    }

    override fun requestId() {
        driver.requestId()
    }

    private fun setup() {
        rtksParser.setCallback(callback)
        serialPort.open(connectionListener)
    }

    fun startConnection() {
        // Any earlier poller is disconnected before a new one is made, so repeated connects leave
        // only one open.
        connection?.disconnect()
        connection = Poller(app, object : ConnectionCallbacks.Listener {
            override fun onConnectionChanged(connected: Boolean) {}
        }, 60000, 4292)
        connection?.setProcessor(rtcmCallback)
        connection?.open()
        // The stream is registered with RtkSourceManager, which gives other code the same
        // RtcmStream that receives the forwarded corrections.
        RtkSourceManager.setConnection(rtcmStream)
    }

    private inner class RtcmForwarder : ConnectionCallbacks.ByteProcessor {
        override fun onData(data: ByteArray): ByteArray? {
            rtcmStream.forwardRtcm(data)
            return null
        }
    }

    private class RtkDataListener(
        private val listener: MavlinkConnection.ParamStore,
        private val owner: RtkReceiver
    ) : StreamChannel.StreamListener {
        /**
         * Starts at construction time, so the first rssi request goes out on the first data chunk
         * that arrives more than 500 ms later.
         */
        private var lastRssiTime = System.currentTimeMillis()

        override fun onConnected() {
            listener.onParamValue("connection", 2)
            owner.driver.sendCommand("mapping", "")
        }

        override fun onData(data: ByteArray, len: Int) {
            val now = System.currentTimeMillis()
            // Rssi requests are throttled to at most one per 500 ms and are sent only while data
            // is arriving. For example, chunks at 0, 300 and 600 ms after the last request trigger
            // one new request, at 600 ms.
            if (now - lastRssiTime > 500) {
                owner.driver.sendCommand("rssi", "")
                lastRssiTime = now
            }
            if (len > 0) {
                // Only the first len bytes are copied, because the shared buffer can be longer
                // than the valid data. Zero-length reads are skipped.
                val buf = ByteArray(len)
                System.arraycopy(data, 0, buf, 0, len)
                owner.driver.feed(buf)
            }
        }

        override fun onClosed() {
            listener.onParamValue("connection", 0)
        }
    }

    private class RouteListener(
        private val listener: MavlinkConnection.ParamStore,
        private val owner: RtkReceiver
    ) : MavlinkConnection.ParamStore {

        override fun onRawData(i: Int, data: ByteArray) {
            listener.onRawData(i, data)
        }

        override fun onParamValue(name: String, value: Any) {
            when(name) {
                "jm_station" -> {
                    val parsed = owner.rtksParser.parse(value as ByteArray)
                    // The parser may return a station, a frame or neither. The frame's size is
                    // posted as the byte count, and anything else is ignored.
                    if(parsed is SimpleRtspClient.Station) {
                        owner.setStation(parsed)
                    } else if (parsed is SimpleRtspClient.RtcmFrame) {
                        owner.handleRtcm(parsed.rtcm)
                        RtkSourceManager.byteCountLive.postValue(parsed.rtcm.size)
                    }
                }
                "jm_gps" -> {
                    owner.rtksParser.feedGps(value as ByteArray)
                }
                else -> {
                    listener.onParamValue(name, value)
                }
            }
        }
    }

    private inner class RtcmStream : BaseConnection(object : BaseConnection.ConnectionConfig {
        private var bytesReceived = 0

        override fun onData(data: ByteArray) {
            // Incremented once per onData call, so it counts chunks whatever their size.
            bytesReceived++
            RtkSourceManager.byteCountLive.postValue(bytesReceived)
        }

        override fun onStateChanged(connected: Boolean) {
            // On disconnect the source type and the counter are reset, so a later connection
            // counts from zero again.
            if (!connected) {
                RtkSourceManager.sourceTypeLive.postValue(null)
                Log.d("jdoe","rtcm closed")
                bytesReceived = 0
                RtkSourceManager.byteCountLive.postValue(0)
            }
        }
    }) {

        override fun onClose() {}

        // The same data goes both to this connection and to the active drone session, and the
        // session step is skipped when no session is active.
        fun forwardRtcm(data: ByteArray) {
            send(data)
            val session: DroneObject? = DroneModel.activeDroneSession
            session?.sendRtcm(data)
        }
    }

    interface StationInfo2

    interface MessageCallback {
        fun onMessage(name: String, value: Any)
    }

    private inner class RtcmCallback : ChannelListener {
        override fun onRtcm(rtcm: ByteArray) {
        }

        override fun onClosed() {
            // Closing the channel drops the location listener, so the "location" handler then
            // ignores new fixes.
            locationListener = null
        }
    }

    inner class DeviceState
}
