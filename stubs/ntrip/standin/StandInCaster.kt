// Stand-in for an NTRIP caster (the RTK correction service the app logs in to): NTRIP v1 over TCP on 127.0.0.1.
package standin

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64

/**
 * One mount point and one login. "GET /mount" with the right Basic login is answered "ICY 200 OK"
 * and then an RTCM 3 message 1005 (the station's position) every second, made from its own
 * position; a wrong login gets "HTTP/1.0 401 Unauthorized", an unknown mount the source table.
 * Everything sent to rovers is kept in sent.
 *
 * Start: `mvn -q -B -o test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 * -Dexec.mainClass=standin.StandInCaster -Dexec.args="2101 MOUNT user pass"`.
 */
class StandInCaster(port: Int = 0, val mount: String = "MOUNT", val user: String = "user", val pass: String = "pass") {
    private val server = ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    val sent = ByteArrayOutputStream()
    var stationX = -2_850_000.0
    var stationY = 4_650_000.0
    var stationZ = 3_290_000.0

    fun start(): StandInCaster {
        Thread({ while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { s -> Thread { serve(s) }.start() } }, "caster").apply { isDaemon = true }.start()
        return this
    }

    fun stop() = server.close()

    private fun serve(s: Socket) = s.use {
        val lines = generateSequence { readLine(s) }.takeWhile { it.isNotEmpty() }.toList()
        val path = lines.firstOrNull()?.split(" ")?.getOrNull(1)?.removePrefix("/") ?: ""
        val login = lines.firstOrNull { it.startsWith("Authorization: Basic ", true) }?.substringAfterLast(' ')
        val out = s.getOutputStream()
        when {
            path != mount -> out.write("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\nSTR;$mount;$mount;RTCM 3;1005(1);2;GPS;SNIP;XXX;0;0;0;0;none;B;N;0;\r\nENDSOURCETABLE\r\n".toByteArray())
            login != Base64.getEncoder().encodeToString("$user:$pass".toByteArray()) -> out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
            else -> {
                out.write("ICY 200 OK\r\n".toByteArray())
                while (!server.isClosed) {
                    val frame = frame1005()
                    out.write(frame)
                    out.flush()
                    synchronized(sent) { sent.write(frame) }
                    Thread.sleep(1000)
                }
            }
        }
    }

    private fun readLine(s: Socket): String? {
        val b = StringBuilder()
        while (true) {
            val c = s.getInputStream().read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString()
            if (c != '\r'.code) b.append(c.toChar())
        }
    }

    /** RTCM 3 message 1005: station 1, GPS, the position in 0.1 mm; framed 0xD3, length, CRC-24Q. */
    private fun frame1005(): ByteArray {
        val bits = Bits()
        bits.put(1005, 12); bits.put(1, 12); bits.put(0, 6); bits.put(1, 1); bits.put(0, 3)
        bits.put((stationX * 10000).toLong(), 38); bits.put(0, 2)
        bits.put((stationY * 10000).toLong(), 38); bits.put(0, 2)
        bits.put((stationZ * 10000).toLong(), 38)
        val payload = bits.bytes()
        val f = byteArrayOf(0xD3.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
        val crc = crc24q(f)
        return f + byteArrayOf((crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private class Bits {
        private val out = ArrayList<Boolean>()
        fun put(v: Long, n: Int) { for (i in n - 1 downTo 0) out.add((v shr i) and 1L == 1L) }
        fun put(v: Int, n: Int) = put(v.toLong(), n)
        fun bytes() = ByteArray((out.size + 7) / 8) { i -> (0 until 8).fold(0) { a, j -> (a shl 1) or (if (out.getOrElse(i * 8 + j) { false }) 1 else 0) }.toByte() }
    }

    companion object {
        fun crc24q(d: ByteArray): Int {
            var crc = 0
            for (b in d) {
                crc = crc xor ((b.toInt() and 0xff) shl 16)
                repeat(8) { crc = crc shl 1; if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB }
            }
            return crc and 0xFFFFFF
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val c = StandInCaster(args.getOrNull(0)?.toInt() ?: 2101, args.getOrNull(1) ?: "MOUNT", args.getOrNull(2) ?: "user", args.getOrNull(3) ?: "pass").start()
            println("stand-in NTRIP caster on 127.0.0.1:${c.port}/${c.mount}")
            while (true) Thread.sleep(1000)
        }
    }
}
