package app.util

import app.connection.ConnectionCallbacks

/**
 * The remote controller's link: drone frames pass through both ways; the controller's own text
 * lines ("$KEY,value\r\n") are its replies, reported to the listener as named values, and its
 * commands go out the same way ("$PDTINFO\r\n" asks for the product info).
 */
class Protocol(
    private val writer: ConnectionCallbacks.ByteWriter,
    private val listener: MavlinkConnection.ParamStore
) : MavlinkConnection {
    private var paused = true
    private var deviceName = ""

    fun setDeviceName(name: String) {
        deviceName = name
        listener.onParamValue("type", name)
    }

    override fun pauseRouter() {
        paused = true
    }

    override fun resumeRouter() {
        paused = false
    }

    /** Drone bytes to the controller. */
    override fun sendToLink(sysid: Int, data: ByteArray) {
        if (!paused) writer.write(data)
    }

    /** Bytes from the controller: a text line is a reply, anything else goes to the drone session. */
    override fun passThrough(data: ByteArray): ByteArray? {
        if (data.isNotEmpty() && data[0] == '$'.code.toByte()) {
            for (line in String(data, Charsets.US_ASCII).split("\r\n", "\n")) {
                if (line.length > 1) onLine(line.substring(1))
            }
        } else if (!paused) {
            listener.onRawData(0, data)
        }
        return null
    }

    fun feed(data: ByteArray) {
        passThrough(data)
    }

    private fun onLine(line: String) {
        val comma = line.indexOf(',')
        val key = if (comma < 0) line else line.substring(0, comma)
        val value = if (comma < 0) "" else line.substring(comma + 1)
        when (key) {
            "PDTINFO" -> listener.onParamValue("pdt", value)
            else -> listener.onParamValue(key.lowercase(), value)
        }
    }

    override fun handleCommand(msg: String, arg: String) {
        val text = if (arg.isEmpty()) "\$${msg.uppercase()}\r\n" else "\$${msg.uppercase()},$arg\r\n"
        writer.write(text.toByteArray(Charsets.US_ASCII))
    }

    fun sendCommand(cmd: String, value: String) = handleCommand(cmd, value)

    override fun requestId() = handleCommand("pdtinfo", "")

    override fun requestStatus() = handleCommand("status", "")
}
