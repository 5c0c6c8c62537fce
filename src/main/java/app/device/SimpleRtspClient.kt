package app.device

import app.gps.LocationInfo
import app.gps.SampleStats

/**
 * Reads what the built-in RTK receiver reports: its RTCM 3 frames (messages 1005/1006 carry the
 * base station's position) and its NMEA GGA sentences (the position, handed to the callback as
 * "location").
 */
class SimpleRtspClient {
    /** The base station's antenna position, earth-centred (ECEF) in metres. */
    class Station(val x: Double, val y: Double, val z: Double)

    /** An RTCM 3 frame as read, from 0xD3 to its CRC. */
    class RtcmFrame(val rtcm: ByteArray)

    private var callback: RtkReceiver.MessageCallback? = null

    fun setCallback(callback: RtkReceiver.MessageCallback?) {
        this.callback = callback
    }

    /** A Station for messages 1005/1006, else the RtcmFrame; null for anything that is no frame. */
    fun parse(frame: ByteArray): Any? {
        if (frame.size < 6 || frame[0] != 0xD3.toByte()) return null
        val type = bits(frame, 24, 12)
        if ((type == 1005L || type == 1006L) && frame.size >= 25) {
            return Station(signed(frame, 58) / 10000.0, signed(frame, 98) / 10000.0, signed(frame, 138) / 10000.0)
        }
        return RtcmFrame(frame)
    }

    /** A GGA sentence with a fix gives the position (latitude, longitude, altitude) and its quality. */
    fun feedGps(sentence: ByteArray) {
        val f = String(sentence, Charsets.US_ASCII).trim().substringBefore('*').split(',')
        if (f.size < 10 || !f[0].endsWith("GGA") || f[2].isEmpty() || f[4].isEmpty()) return
        val fix = f[6].toIntOrNull() ?: 0
        if (fix == 0) return
        val lat = degrees(f[2], 2) * (if (f[3] == "S") -1 else 1)
        val lon = degrees(f[4], 3) * (if (f[5] == "W") -1 else 1)
        val info = LocationInfo(fix, f[7].toIntOrNull(), null, f[8].toFloatOrNull())
        callback?.onMessage("location", SampleStats(lat, lon, f[9].toDoubleOrNull() ?: 0.0, 1, info))
    }

    private fun degrees(text: String, width: Int) = text.substring(0, width).toDouble() + text.substring(width).toDouble() / 60

    /** n bits from bit offset pos (most significant first). */
    private fun bits(data: ByteArray, pos: Int, n: Int): Long {
        var v = 0L
        for (i in pos until pos + n) v = (v shl 1) or ((data[i / 8].toLong() shr (7 - i % 8)) and 1)
        return v
    }

    /** A 38-bit signed coordinate at bit offset pos of the frame. */
    private fun signed(data: ByteArray, pos: Int): Long = (bits(data, pos, 38) shl 26) shr 26
}
