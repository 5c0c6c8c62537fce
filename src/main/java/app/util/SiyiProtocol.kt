package app.util

import app.connection.ConnectionCallbacks

/**
 * A SiYi remote controller's link: drone frames pass through both ways; frames of the
 * controller's own SDK protocol (0x55 0x66, ctrl, length16, seq16, cmd, data, crc16) are its
 * replies, reported to the listener as "siyi" with their command id.
 */
class SiyiProtocol(
    private val writer: ConnectionCallbacks.ByteWriter,
    private val listener: MavlinkConnection.ParamStore
) : MavlinkConnection {
    private var paused = true

    override fun pauseRouter() {
        paused = true
    }

    override fun resumeRouter() {
        paused = false
    }

    override fun sendToLink(sysid: Int, data: ByteArray) {
        if (!paused) writer.write(data)
    }

    override fun passThrough(data: ByteArray): ByteArray? {
        if (data.size >= 10 && data[0] == 0x55.toByte() && data[1] == 0x66.toByte()) {
            listener.onParamValue("siyi", data[7].toInt() and 0xFF)
        } else if (!paused) {
            listener.onRawData(0, data)
        }
        return null
    }

    /** Controller commands of the SDK protocol are not sent: only its replies are read. */
    override fun handleCommand(msg: String, arg: String) {}
}
