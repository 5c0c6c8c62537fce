/*
 * Connects a radio link, a local datagram socket and a signal-level controller to one protocol
 * driver. Bytes from passThrough and from the local socket both go into driver.feed. Bytes the
 * driver emits go through rtcmSink and are queued on the local socket. Bytes sent with sendToLink
 * go out on the UDP radio port, and data arriving on that port is passed unparsed to the listener
 * on channel 0. onConnect or onAttach must run before any other override, because they create the
 * lateinit radio, socket and controller that sendToLink and onDetach use.
 */
package app.device

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.config2.DevicePrefs
import app.util.MavlinkConnection
import app.util.Protocol
import com.fishsemi.sdk.d2dcontrol.D2dControlListener
import com.fishsemi.sdk.d2dcontrol.D2dController
import app.connection.ConnectionCallbacks

class D2dRadioDevice(listener: MavlinkConnection.ParamStore) : DeviceBase(listener), ConnectionCallbacks.ByteProcessor {
    private lateinit var signalController: D2dController
    private lateinit var radio: RadioPortReader
    private lateinit var ctrl: LocalSocketReader
    /**
     * The driver's raw output is dropped here and only its parameter values reach the real
     * listener, so raw data the listener sees comes from the radio port alone.
     */
    private val forwardingListener = ForwardingListener(listener)
    private val rtcmSink = object : ConnectionCallbacks.ByteWriter {
        override fun write(data: ByteArray) {
            // Runs on whatever thread the driver writes from; the data is only queued, and the
            // socket reader thread does the sending.
            ctrl.enqueue(data)
        }
    }
    private val driver = Protocol(rtcmSink, forwardingListener)

    override fun sendToLink(i: Int, data: ByteArray) {
        radio.sendToLocal(data)
    }

    override fun onConnect(context: Context, type: String, device: String) {
        startRadio(context)
        startSignalController(context)
    }

    override fun onAttach(context: Context) {
        startRadio(context)
        startSignalController(context)
    }

    override fun passThrough(data: ByteArray): ByteArray? {
        // Output is consumed by the driver, so null is returned and nothing is passed straight
        // through.
        driver.feed(data)
        return null
    }

    override fun onDetach() {
        // Stops the two reader threads and then the controller; all three must exist, so this
        // fails if neither onConnect nor onAttach has run.
        radio.requestStop()
        ctrl.requestStop()
        signalController.stop()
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

    private fun startRadio(context: Context) {
        val devicePrefs = DevicePrefs(context)
        // The UART index from DevicePrefs chooses which UDP port pair RadioPortReader uses.
        radio = RadioPortReader(devicePrefs.h16Uart)
        radio.start()
        val testPayload = "Hello".toByteArray()
        radio.sendToLocal(testPayload)
        // A fresh socket reader is created on each start; the previous one is replaced, not
        // reused.
        ctrl = LocalSocketReader()
        ctrl.start()
    }

    private fun startSignalController(context: Context) {
        signalController = D2dController(context, object : D2dControlListener {
            override fun onControllerSignalChanged(level: Int) {
                // Scale the controller signal level to an RSSI value in 0..99
                var rssi = (level + 90) * 3
                if (rssi > 99) {
                    rssi = 99
                } else if (rssi < 0) {
                    rssi = 0
                }
                this@D2dRadioDevice.listener.onParamValue("rssi", rssi)
            }

            // Only the controller signal is reported; the other controller events are ignored.
            override fun onAirSignalChanged(level: Int) {}
            override fun onLinkConnectionChanged(connected: Boolean) {}
            override fun onPairAirDone(success: Boolean) {}
        })
        signalController.start()
    }

    private inner class LocalSocketReader : SerialReaderThread(512) {
        private lateinit var socket: LocalSocket

        override fun onStart() {
            // Datagram socket bound to its own local name and connected to the peer name, so each
            // write is sent as one datagram to that endpoint.
            socket = LocalSocket(LocalSocket.SOCKET_DGRAM)
            socket.bind(LocalSocketAddress("uart3app"))
            socket.connect(LocalSocketAddress("uart3endpoint"))
            input = socket.inputStream
            output = socket.outputStream
            // A 50 ms read timeout keeps the reader loop from blocking for long on an idle socket.
            socket.soTimeout = 50
            // Reports connection state 2 and asks the driver for the device id only once the
            // socket is connected, so the request has a path out.
            this@D2dRadioDevice.listener.onParamValue("connection", 2)
            driver.requestId()
        }

        override fun onData(data: ByteArray) {
            driver.feed(data)
        }

        override fun onClosed() {
            socket.close()
        }
    }

    /**
     * Index 1 selects ports 13551/13552 and any other value selects 14551/14552, with the source
     * port set to the second port of the pair.
     */
    private inner class RadioPortReader(index: Int) : UdpSenderThread(
        if (index == 1) 13551 else 14551,
        if (index == 1) 13552 else 14552,
        1024
    ) {
        init {
            setSourcePort(if (index == 1) 13552 else 14552)
        }

        override fun onData(data: ByteArray) {
            this@D2dRadioDevice.listener.onRawData(0, data)
        }
    }

    private class ForwardingListener(
        private val listener: MavlinkConnection.ParamStore
    ) : MavlinkConnection.ParamStore {

        override fun onRawData(i: Int, data: ByteArray) {}

        override fun onParamValue(name: String, value: Any) {
            listener.onParamValue(name, value)
        }
    }
}
