/*
 * Plays an RTSP stream and toggles a device LED by sending a text command over TCP port 5001 to
 * the stream's host. Each toggle flips the local LED flag, picks the matching command and sends it
 * on a new background thread. The host is parsed from the current stream URL, which setHUrl
 * replaces.
 */
package app.ui.param

import android.content.Context
import android.util.Log
import java.net.Socket
import rtsp.RtspVideoView

class LedToggleController(ctx: Context, originUrl: String) : RtspVideoView(ctx) {

    private val initialUrl: String
    private var streamUrl: String
    private var ledOn: Boolean = false

    init {
        initialUrl = originUrl
        streamUrl = originUrl
        setUrl(initialUrl)
    }

    private fun extractHost(): String? {
        val pattern = Regex("rtsp://(\\d+\\.\\d+\\.\\d+\\.\\d+):\\d+/.*")
        // Only URLs with a dotted four-number host and an explicit port match. A hostname URL
        // yields null, so toggleLed sends nothing even though ledOn has already flipped.
        return pattern.find(streamUrl)?.groups?.get(1)?.value
    }

    fun toggleLed() {
        ledOn = !ledOn

        val command = if (ledOn) "AT+LED -e1\r\n" else "AT+LED -e0\r\n"

        extractHost()?.let { host ->
            val cmdBytes = command.toByteArray(Charsets.UTF_8)
            LedCommandSender(host, cmdBytes).start()
        }
    }

    fun setHUrl(url: String) {
        streamUrl = url
        setUrl(url)
    }

    private class LedCommandSender(
        private val host: String,
        private val payload: ByteArray
    ) : Thread() {

        override fun run() {
            try {
                val socket = Socket(host, 5001).apply {
                    reuseAddress = true
                    tcpNoDelay = true
                }
                socket.use { s ->
                    s.getOutputStream().apply {
                        write(payload)
                        flush()
                        close()
                    }
                }
            } catch (e: Exception) {
                Log.v("msmith", "h12pro toggle led exception: $e")
            }
        }
    }
}
