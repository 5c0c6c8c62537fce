/*
 * Bridges a controller's on-board serial port to a drone radio reached over UDP. Bytes from the
 * serial port go through a Protocol router whose output is written back to the same port and whose
 * parameter values reach the listener. Data handed to sendToLink is sent as UDP datagrams to the
 * configured peer, and UDP replies go straight to the listener as raw data. A second UDP thread
 * reads JSON status from the radio and reports its RSSI as a percentage.
 */
package app.device

import android.content.Context
import app.config2.DevicePrefs
import app.connection.ConnectionCallbacks
import app.util.MavlinkConnection
import app.util.Protocol
import org.json.JSONObject
import serial.SerialConnection

class UartTelemetryLink(listener: MavlinkConnection.ParamStore) :
    DeviceBase(listener),
    ConnectionCallbacks.ByteProcessor {

    private val serialPort: SerialConnection =
        SerialConnection.builder("/dev/ttyHS0", 115200).build()
    /**
     * Drops raw data and forwards only parameter values, so the router's raw output never reaches
     * the listener; raw telemetry comes from TelemetryReceiver instead.
     */
    private val forwarder: MavlinkConnection.ParamStore = ForwardingListener(listener)
    private val uplinkWriter: ConnectionCallbacks.ByteWriter = object : ConnectionCallbacks.ByteWriter {
        override fun write(data: ByteArray) { serialPort.send(data) }
    }
    private val serialCallback: SerialConnection.SerialListener = SerialCallback(listener, this)
    private var rssiReceiver: UdpSenderThread = RssiReceiver()
    /**
     * start replaces this with a thread on the configured local port before any receiver is
     * started.
     */
    private var telemetryReceiver: UdpSenderThread = TelemetryReceiver(14550)
    private val router: Protocol = Protocol(uplinkWriter, forwarder)
    /** The drone's radio address (the link address setting). */
    private var peerAddress = ""
    /**
     * Keeps 14550 until start reads linkPort from DevicePrefs.
     */
    private var peerPort = 14550

    private fun start(ctx: Context) {
        peerAddress = DevicePrefs(ctx).linkAddress
        peerPort = DevicePrefs(ctx).linkPort
        if (rssiReceiver.isAlive) rssiReceiver.requestStop()
        if (telemetryReceiver.isAlive) telemetryReceiver.requestStop()
        // The new threads bind the same ports, which the old ones free within one receive timeout.
        rssiReceiver.join()
        telemetryReceiver.join()
        // The old threads are stopped and joined, then new instances are created, because a thread
        // that has already run is not started again.
        rssiReceiver = RssiReceiver()
        telemetryReceiver = TelemetryReceiver(DevicePrefs(ctx).localPort)
        router.setDeviceName("H12Pro")
        serialPort.setListener(serialCallback)
        serialPort.open()
        rssiReceiver.start()
        telemetryReceiver.start()
    }

    override fun sendToLink(sysid: Int, data: ByteArray) {
        // Each packet becomes one UDP datagram to the peer read in start; sysid is ignored.
        telemetryReceiver.enqueue(peerAddress, peerPort, data)
    }

    override fun onAttach(ctx: Context) {
        start(ctx)
    }

    /**
     * Stops the receivers without joining them; the next start joins them before binding the ports
     * again.
     */
    override fun onDetach() {
        rssiReceiver.requestStop()
        telemetryReceiver.requestStop()
        serialPort.close()
    }

    override fun passThrough(data: ByteArray): ByteArray? { return null }

    override fun onConnect(ctx: Context, type: String, addr: String) { start(ctx) }

    override fun handleCommand(msg: String, arg: String) {
        // The receiver command sends a fixed AT string to the radio on port 12580, the same port
        // RssiReceiver listens on; any other command goes to the router.
        if (msg == "receiver") {
            rssiReceiver.enqueue(
                peerAddress,
                12580,
                "AT+UART -b115200 -d8 -p78 -s1\r\n".toByteArray(Charsets.UTF_8)
            )
        } else {
            router.handleCommand(msg, arg)
        }
    }

    override fun pauseRouter() { router.pauseRouter() }
    override fun resumeRouter() { router.resumeRouter() }

    private class SerialCallback(
        private val listener: MavlinkConnection.ParamStore,
        private val owner: UartTelemetryLink
    ) : SerialConnection.SerialListener {
        override fun onOpened() {
            listener.onParamValue("connection", 2)
            owner.router.resumeRouter()
        }
        override fun onDataReceived(data: ByteArray?, len: Int) {
            if (data == null || len <= 0) return
            // Copies exactly len bytes so the router sees only the valid part of the buffer.
            val copy = ByteArray(len)
            System.arraycopy(data, 0, copy, 0, len)
            owner.router.passThrough(copy)
        }
    }

    private inner class RssiReceiver : UdpSenderThread(12580, 12580, 1024) {
        override fun onData(data: ByteArray) {
            val text: String = String(data, Charsets.UTF_8)
            // Expects a JSON object whose SYS_INFO object holds an integer RSSI.
            val sysInfo = JSONObject(text).get("SYS_INFO") as JSONObject
            val rawRssi: Int = sysInfo.get("RSSI") as Int
            listener.onParamValue("rssi", rssiToPercent(rawRssi))
        }

        // Maps the raw RSSI reading onto a 0..99 scale; 0 stays 0.
        private fun rssiToPercent(rawRssi: Int): Int {
            if (rawRssi == 0) return 0
            // Integer division truncates: raw 60 gives 95, raw 100 gives 95 - 4000/90 = 51, raw
            // 150 gives -5 and is clamped to 0, and raw 51 gives 105 and is clamped to 99.
            val scaled = 95 - (rawRssi - 60) * 100 / 90
            return if (scaled > 99) 99 else (if (scaled < 0) 0 else scaled)
        }
    }

    private inner class TelemetryReceiver(port: Int) : UdpSenderThread(port, port, 1024) {
        override fun onData(data: ByteArray) {
            // Telemetry from the radio bypasses the router and reaches the listener with sysid 0.
            listener.onRawData(0, data)
        }
    }

    private class ForwardingListener(private val listener: MavlinkConnection.ParamStore) :
        MavlinkConnection.ParamStore {
        override fun onRawData(unused: Int, data: ByteArray) { /* no-op */ }
        override fun onParamValue(name: String, value: Any) { listener.onParamValue(name, value) }
    }
}
