package app.util

import app.connection.ConnectionCallbacks

/**
 * A handset's link to the drone (remote controller, radio, UART, UDP): what DroneModel calls on
 * its controller.
 */
interface MavlinkConnection : ConnectionCallbacks.ByteProcessor {
    /** Sends drone-protocol bytes to the drone. */
    fun sendToLink(sysid: Int, data: ByteArray)

    /** Bytes read from the link; a non-null result is written back. Links that read on their own take none. */
    fun passThrough(data: ByteArray): ByteArray? = null

    override fun onData(data: ByteArray): ByteArray? = passThrough(data)

    /** A controller command by name ("type", "receiver", ...). */
    fun handleCommand(msg: String, arg: String)

    fun pauseRouter() {}

    fun resumeRouter() {}

    fun requestStatus() {}

    fun requestId() {}

    /** Receives what the link reads: drone bytes and named link values ("connection", "rssi", "sn", "pdt", ...). */
    interface ParamStore {
        fun onRawData(sysid: Int, data: ByteArray)

        fun onParamValue(name: String, value: Any)
    }
}
