package app.rtk

import android.util.Base64
import app.connection.BaseConnection
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * An NTRIP (v1) client over plain TCP: asks the caster for the mount point with the user's Basic
 * login and, once it answers "ICY 200 OK", hands on the RTCM stream it sends. Any other answer
 * (a wrong password gets "401 Unauthorized") is reported to the subscribers and ends the link.
 */
class NtripConnection(
    private val host: String,
    private val port: Int,
    private val mount: String,
    private val user: String,
    private val pass: String,
    config: ConnectionConfig
) : BaseConnection(config) {
    @Volatile private var socket: Socket? = null

    init {
        Thread(::run, "ntrip").start()
    }

    private fun run() {
        try {
            val s = Socket().also { socket = it }
            s.connect(InetSocketAddress(host, port), 10000)
            val login = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
            s.getOutputStream().write(("GET /$mount HTTP/1.0\r\nUser-Agent: NTRIP AgsClient/1.0\r\n" +
                    "Authorization: Basic $login\r\n\r\n").toByteArray(Charsets.US_ASCII))
            val input = s.getInputStream()
            val reply = readLine(input)
            if (!reply.startsWith("ICY 200")) {
                message(reply.substringAfter(' ').ifBlank { reply })
                return
            }
            statusLiveData().update(true)
            val buffer = ByteArray(1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                if (n > 0) send(buffer.copyOf(n))
            }
        } catch (e: Exception) {
            if (socket != null) message(e.message)
        } finally {
            socket?.close()
            socket = null
            statusLiveData().update(false)
        }
    }

    /** The caster's status line; the headers after it (v1 casters send none) are skipped. */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }

    /** The rover's position as a GGA sentence, which casters of network (VRS) mount points need. */
    override fun sendPosition(latitude: Double, longitude: Double, altitude: Double, fixType: Int, satellites: Int) {
        val s = socket ?: return
        val line = gga(latitude, longitude, altitude, fixType, satellites)
        Thread { runCatching { s.getOutputStream().write(line.toByteArray()) } }.start()
    }

    override fun close() {
        socket.also { socket = null }?.close()
    }
}
