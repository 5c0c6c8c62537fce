package app.util

import app.connection.ConnectionCallbacks
import java.io.ByteArrayOutputStream

/**
 * The built-in RTK receiver's serial protocol. What it reads is reported to the listener: RTCM 3
 * frames (0xD3, 10-bit length, payload, CRC-24) as "jm_station" and NMEA sentences ("$G…") as
 * "jm_gps", both as bytes; its other text replies ("$KEY,value") as named values. Commands go out
 * as "$CMD,value\r\n".
 */
class RtkDriver(
    private val writer: ConnectionCallbacks.ByteWriter,
    private val listener: MavlinkConnection.ParamStore
) {
    private val pending = ByteArrayOutputStream()

    fun feed(data: ByteArray) {
        pending.write(data)
        val bytes = pending.toByteArray()
        var start = 0
        while (start < bytes.size) {
            if (bytes[start] == 0xD3.toByte()) {
                if (bytes.size - start < 3) break
                val end = start + 6 + (((bytes[start + 1].toInt() and 3) shl 8) or (bytes[start + 2].toInt() and 0xFF))
                if (end > bytes.size) break
                listener.onParamValue("jm_station", bytes.copyOfRange(start, end))
                start = end
            } else if (bytes[start] == '$'.code.toByte()) {
                val end = (start until bytes.size).firstOrNull { bytes[it] == '\n'.code.toByte() } ?: break
                val line = String(bytes, start + 1, end - start - 1, Charsets.US_ASCII).trim()
                if (line.startsWith("G")) {
                    listener.onParamValue("jm_gps", bytes.copyOfRange(start, end + 1))
                } else {
                    val comma = line.indexOf(',')
                    if (comma < 0) listener.onParamValue(line.lowercase(), "")
                    else listener.onParamValue(line.substring(0, comma).lowercase(), line.substring(comma + 1))
                }
                start = end + 1
            } else {
                start++
            }
        }
        pending.reset()
        pending.write(bytes, start, bytes.size - start)
    }

    fun sendCommand(cmd: String, value: String) {
        val text = if (value.isEmpty()) "\$${cmd.uppercase()}\r\n" else "\$${cmd.uppercase()},$value\r\n"
        writer.write(text.toByteArray(Charsets.US_ASCII))
    }

    fun requestStatus() = sendCommand("status", "")

    fun requestId() = sendCommand("pdtinfo", "")
}
