package app.connection

import androidx.lifecycle.MutableLiveData
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A source of RTK corrections (NTRIP caster, qx account, USB receiver): the bytes it reads go to
 * its config (counting) and to every subscriber; its connects and drops to the config and to
 * statusLiveData.
 */
abstract class BaseConnection(private val config: ConnectionConfig) {
    /** What the owner of a source is told: bytes read and link state. */
    interface ConnectionConfig {
        fun onData(bytes: ByteArray)
        fun onStateChanged(isConnected: Boolean)
    }

    /** A subscriber: the corrections read, and the source's messages (a refused login, ...). */
    interface Listener {
        fun onRtcmData(rtcm: ByteArray)
        fun onMessage(message: String?) {}
    }

    /** The link state; update() also tells the config. */
    inner class StatusLiveData : MutableLiveData<Boolean>() {
        fun update(connected: Boolean) {
            postValue(connected)
            config.onStateChanged(connected)
        }
    }

    private val receivers = CopyOnWriteArrayList<Listener>()
    private val status = StatusLiveData()

    fun statusLiveData(): StatusLiveData = status

    fun subscribe(receiver: Listener) {
        receivers.addIfAbsent(receiver)
    }

    fun unsubscribe(receiver: Listener) {
        receivers.remove(receiver)
    }

    /** Corrections read from the source, handed on. */
    fun send(data: ByteArray) {
        config.onData(data)
        receivers.forEach { it.onRtcmData(data) }
    }

    protected fun message(text: String?) {
        receivers.forEach { it.onMessage(text) }
    }

    /** The rover's position, for sources that compute corrections for it; others ignore it. */
    open fun sendPosition(latitude: Double, longitude: Double, altitude: Double, fixType: Int, satellites: Int) {}

    /** A GGA sentence (with its line end) for the position, as correction services take it. */
    protected fun gga(latitude: Double, longitude: Double, altitude: Double, fixType: Int, satellites: Int): String {
        fun dm(v: Double, width: Int) = String.format(Locale.US, "%0${width}d%08.5f", Math.abs(v).toInt(), (Math.abs(v) % 1) * 60)
        val body = String.format(Locale.US, "GPGGA,000000.00,%s,%s,%s,%s,%d,%02d,1.0,%.1f,M,0.0,M,,",
            dm(latitude, 2), if (latitude < 0) "S" else "N", dm(longitude, 3), if (longitude < 0) "W" else "E",
            fixType, satellites, altitude)
        return String.format("\$%s*%02X\r\n", body, body.fold(0) { acc, c -> acc xor c.code })
    }

    open fun close() = onClose()

    open fun onClose() {}
}
