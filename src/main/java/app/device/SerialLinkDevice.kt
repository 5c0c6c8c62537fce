/*
 * Talks to the device over the single port ttyHS1 at 921600 baud. Every received chunk goes to
 * Protocol, and both sendToLink data and ByteWriter output go straight to the port.
 */
package app.device

import android.content.Context
import app.connection.ConnectionCallbacks
import serial.SerialConnection
import app.util.MavlinkConnection
import app.util.Protocol

/**
 * 通过单个串口 /dev/ttyHS1 与设备通信的连接实现。
 */
class SerialLinkDevice(listener: MavlinkConnection.ParamStore) : DeviceBase(listener),
    ConnectionCallbacks.ByteWriter, ConnectionCallbacks.ByteProcessor, SerialConnection.SerialListener {

    private val serialPort: SerialConnection = SerialConnection.builder("/dev/ttyHS1", 921600)
        .setFlags(8192)
        .build()
    private val protocol = Protocol(this, listener)

    /**
     * 启动串口并开始接收下位机数据。
     */
    private fun startPort() {
        serialPort.setListener(this)
        serialPort.open()
    }

    override fun onAttach(context: Context) {
        startPort()
    }

    override fun onDetach() {
        serialPort.close()
    }

    override fun sendToLink(sysid: Int, data: ByteArray) {
        serialPort.send(data)
    }

    /**
     * Returns null for every input.
     */
    override fun passThrough(data: ByteArray): ByteArray? {
        return null
    }

    /**
     * Once the port opens, the store is told connection state 2 and an ID request is sent at once.
     */
    override fun onOpened() {
        listener.onParamValue("connection", 2)
        protocol.requestId()
    }

    override fun onDataReceived(data: ByteArray?, length: Int) {
        // Null or empty reads are dropped; otherwise only the first length bytes are copied for
        // the parser.
        if (data != null && length > 0) {
            val payload = ByteArray(length)
            System.arraycopy(data, 0, payload, 0, length)
            protocol.feed(payload)
        }
    }

    override fun onConnect(context: Context, type: String, device: String) {
        // Ignores its arguments and opens the port just as onAttach does.
        startPort()
    }

    override fun handleCommand(cmd: String, value: String) {
        protocol.sendCommand(cmd, value)
    }

    override fun requestStatus() {
        protocol.requestStatus()
    }

    override fun requestId() {
        protocol.requestId()
    }

    override fun write(data: ByteArray) {
        serialPort.send(data)
    }
}
