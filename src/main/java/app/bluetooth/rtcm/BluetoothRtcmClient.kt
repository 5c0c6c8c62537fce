/*
 * Connects a Bluetooth link to a Channel listener. Incoming bytes are parsed by a Protocol, and
 * its named values reach the listener as text or position samples. RTCM bytes from the caller are
 * written straight to the link. Connecting starts during construction.
 */
package app.bluetooth.rtcm

import app.connection.BluetoothConnection
import app.connection.ConnectionCallbacks
import app.gps.SampleStats
import app.text.TextConstants
import app.util.MavlinkConnection
import app.util.Protocol

class BluetoothRtcmClient(btaddr: String, private val listener: Channel.ChannelListener) : Channel, ConnectionCallbacks.Listener, MavlinkConnection.ParamStore {

    private val connection = BluetoothConnection(btaddr, this)
    /**
     * The Protocol writes through this adapter into the same connection and is also installed as
     * that connection's processor, so parsed incoming data comes back through onParamValue.
     */
    private val protocol = object : ConnectionCallbacks.ByteWriter {
        override fun write(data: ByteArray) {
            connection.write(data)
        }
    }.let {
        Protocol(it, this).also {  protocol ->
            connection.setProcessor(protocol)
        }
    }

    /**
     * Property initializers run in declaration order, so the processor is already set before
     * connect starts.
     */
    init {
        connection.connect()
    }

    private fun sendPdtInfo() {
        connection.write("\$PDTINFO\r\n".toByteArray(TextConstants.charset))
    }

    /**
     * Every new connection sends $PDTINFO again; a disconnect closes the connection.
     */
    override fun onConnectionChanged(connected: Boolean) {
        listener.onConnectionChanged(connected)
        if (connected) {
            sendPdtInfo()
        } else {
            connection.disconnect()
        }
    }

    override fun onRawData(channel: Int, data: ByteArray) {
    }

    fun retryPdtInfo() {
        sendPdtInfo()
    }

    override fun onParamValue(name: String, value: Any) {
        // Other names are ignored. A value of the wrong type makes the cast throw
        // ClassCastException.
        when (name) {
            "pdt" -> listener.onText(value as String)
            "location" -> listener.onPosition(value as SampleStats)
        }
    }

    override fun close() {
        connection.disconnect()
    }

    override fun sendRtcm(rtcm: ByteArray) {
        connection.write(rtcm)
    }
}
