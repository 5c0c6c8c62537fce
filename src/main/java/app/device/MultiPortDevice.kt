/*
 * Spreads one device link over three serial ports at 115200 baud. ttyMSM0 carries text commands
 * whose replies go through the line parser to the parameter store. ttyHS0 carries link traffic,
 * which is copied out as raw data and written by sendToLink. ttyHS1 carries framed binary packets
 * built and parsed by the MAVLink parser. Opening the ports also starts a background thread that
 * sends a GSTS query about once a second until onDetach clears running.
 */
package app.device

import android.content.Context
import app.data.LogFile
import serial.SerialConnection
import app.util.MavlinkConnection
import app.util.MavlinkParser

/**
 * 通过 /dev/ttyMSM0、/dev/ttyHS0、/dev/ttyHS1 三个串口与设备通信的连接实现。
 */
class MultiPortDevice(listener: MavlinkConnection.ParamStore) : DeviceBase(listener), MavlinkParser.PacketListener {

    /** 交给解析器的消息 ID 映射表 */
    private val codeMap: Map<Int, Int> = mapOf(
        0x4EC4 to 0x10,
        0x4ED4 to 0xD6,
        0x4ED5 to 0xC7
    )

    /**
     * Complete packets parsed from ttyHS1 bytes are delivered back to this object's onPacket.
     */
    private val protocol = MavlinkParser(this, codeMap)
    private val connectionListener = CommandPortListener(listener, this)
    private val statusListener = StatusListener(listener, this)
    private val rawListener = object : SerialConnection.SerialListener {
        override fun onOpened() {}

        override fun onDataReceived(data: ByteArray, len: Int) {
            protocol.parseBytes(data, len)
        }
    }
    /**
     * Every parsed key-value pair goes to the parameter store; GSTS replies are also written to
     * the log file.
     */
    private val lineParser: MessageParser = MessageParser { key, value ->
        listener.onParamValue(key, value)
        if (key == "GSTS") {
            LogFile.write("REV GSTS: $value")
        }
    }

    private val msmPort = SerialConnection.builder("/dev/ttyMSM0", 115200).setFlags(8192).build()
    private val hs0Port = SerialConnection.builder("/dev/ttyHS0", 115200).setFlags(8192).build()
    private val hs1Port = SerialConnection.builder("/dev/ttyHS1", 115200).setFlags(8192).build()

    private var lastQueryTime = 0L
    @Volatile
    private var running = false

    /** running 为 true 时每秒发送一次 GSTS 查询 */
    private val pollTask = Runnable {
        while (running) {
            val now = System.currentTimeMillis()
            // A zero timestamp sends the first query at once; with the 100 ms sleep, later queries
            // go out every 1000 to about 1100 ms.
            if (lastQueryTime == 0L || now - lastQueryTime > 1000) {
                sendGstsQuery()
                lastQueryTime = now
            }
            Thread.sleep(100)
        }
    }

    private val pollThread = Thread(pollTask)

    /**
     * 启动多串口通道。
     */
    private fun startPorts() {
        msmPort.setListener(connectionListener)
        msmPort.open()

        hs0Port.setListener(statusListener)
        hs0Port.open()

        hs1Port.setListener(rawListener)
        hs1Port.open()

        if (!running) {
            running = true
            // A Thread can be started only once, so after a detach a new thread runs the same
            // task.
            if (pollThread.state == Thread.State.NEW) pollThread.start() else Thread(pollTask).start()
        }
    }

    /**
     * 发送 GSTS 查询请求。
     */
    private fun sendGstsQuery() {
        val data = "GSTS\r\n".toByteArray()
        msmPort.send(data)
        LogFile.write("GET GSTS")
    }

    private fun sendGlrsQuery() {
        val data = "GLRS {\"source\":\"local\"}\r\n".toByteArray()
        msmPort.send(data)
    }

    override fun sendToLink(sysid: Int, data: ByteArray) {
        hs0Port.send(data)
    }

    override fun onAttach(context: Context) {
        startPorts()
    }

    override fun onDetach() {
        msmPort.close()
        hs0Port.close()
        hs1Port.close()
        // Clearing running lets the poll loop end after its current sleep.
        running = false
    }

    override fun onPacket(pack: ByteArray, packetType: Int) {
        // Only packets with message ID 0x4ED5 and more than ten bytes are read; byte 10 maps 1 to
        // "us", 2 to "jp" and anything else to "unknown".
        if (pack.size > 10 && MavlinkParser.parseMsgId(pack) == 0x4ED5) {
            val typeValue = pack[10]
            val type = if (typeValue == 0x01.toByte()) "us" else if (typeValue == 0x02.toByte()) "jp" else "unknown"
            listener.onParamValue("type", type)
        }
    }

    override fun onConnect(context: Context, type: String, device: String) {
        // Ignores its arguments and opens the ports just as onAttach does.
        startPorts()
    }

    override fun handleCommand(cmd: String, value: String) {
        if (cmd == "type") {
            // Any value other than "jp" sends code 1.
            val code = if (value == "jp") 0x2 else 0x1
            val packet = protocol.buildPacket(0x4EC4, byteArrayOf(code.toByte()))
            hs1Port.send(packet)
        }
    }

    override fun requestStatus() {
        val data = "GDEV\r\n".toByteArray()
        msmPort.send(data)
    }

    override fun requestId() {
        val packet = protocol.buildPacket(0x4ED4, byteArrayOf(0x01))
        hs1Port.send(packet)
    }

    /** 监听 /dev/ttyMSM0：打开后上报连接状态，收到的数据交给行解析器。 */
    internal class CommandPortListener(
        private val listener: MavlinkConnection.ParamStore,
        private val outer: MultiPortDevice
    ) : SerialConnection.SerialListener {

        override fun onOpened() {
            listener.onParamValue("connection", 2)
        }

        override fun onDataReceived(data: ByteArray, len: Int) {
            outer.lineParser.feed(data, len)
        }
    }

    /** 监听 /dev/ttyHS0：转发收到的数据，并每 5 秒触发一次 GLRS 查询。 */
    internal class StatusListener(
        private val listener: MavlinkConnection.ParamStore,
        private val outer: MultiPortDevice
    ) : SerialConnection.SerialListener {

        private var lastReportTime = 0L

        override fun onOpened() {}

        override fun onDataReceived(data: ByteArray, len: Int) {
            // Passes a fresh array of exactly len bytes, so the store gets only the valid data.
            val buffer = ByteArray(len)
            System.arraycopy(data, 0, buffer, 0, len)
            listener.onRawData(0, buffer)

            val now = System.currentTimeMillis()
            // GLRS queries depend on incoming ttyHS0 data: the first chunk sends one at once, then
            // at most one goes out per 5 seconds, and none while the port is silent.
            if (now > lastReportTime + 5000) {
                outer.sendGlrsQuery()
                lastReportTime = now
            }
        }
    }

    companion object
}
