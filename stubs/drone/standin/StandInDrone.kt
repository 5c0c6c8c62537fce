// Stand-in for the drone (its flight controller at the far end of the telemetry radio): speaks the app's 0xFE frames over UDP on loopback.
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Keeps a parameter table, a PID table, a position and a flight state, and answers: ticket (id 1), status (id 3) and position (id 12) every 200 ms / 1 s, product info (id 35) after the app answers a ticket,
 * the parameter table (id 30) on request (id 20), the PID table (id 31) on request 31, and acknowledgements (id 21) of parameter
 * writes (ids 30/31, kind 30/31), switches (id 23, kind 23), waypoints (ids 40/49/50, count = the
 * waypoint id), route settings (id 41, kind 41; request 41 answers them as an id 41 frame) and file
 * chunks (kinds -56, -55 n, -54). Control frames (id 22): code 1 takes off, 4 lands, 5 returns
 * home, 6 hovers, 8 flies the stored waypoints at the route settings' speed, reporting the
 * waypoint flown to in the status's route byte. Hovering on the route reports the break point (id 14);
 * one the app sends back (id 14, acknowledged as kind 14) is where the next flight of the route resumes. RTCM corrections (id 113, or the 0x55 0x66 frame with command
 * 58) are kept in rtcm, and location frames (id 11) in locations by their kind.
 *
 * Start: `mvn -q -B -o test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInDrone
 * -Dexec.args="14560 14550"` (own port, the app's port), with the app's settings linkaddress
 * 127.0.0.1 and linkport 14560.
 */
class StandInDrone(private val port: Int = 14560, private val appPort: Int = 14550) {
    /**
     * The parameter table (id 30, keys 1..99), each inside the range the settings pages give for it: their least, or 0
     * where they allow it (keys 5, 7, 16, 23, 24, 34, 68 in tenths); the limit pairs (low 31, 32, 45, 47, 81; high 46,
     * 48, 55, 56, 82) at 1000 and 2000.
     */
    val params = IntArray(100).also { p ->
        for ((k, v) in listOf(1 to 41, 2 to 1, 3 to 1100, 5 to 100, 7 to 100, 10 to 1, 11 to 1, 12 to 2, 13 to 3, 16 to 30,
            19 to 20, 20 to 500, 22 to 1, 23 to 10, 24 to 3, 26 to 1, 27 to 1, 30 to 1, 34 to 2, 35 to 1, 49 to 2, 51 to 1100,
            52 to 10, 66 to 1, 67 to 1, 68 to 1, 69 to 100, 80 to 1) + listOf(31, 32, 45, 47, 81).map { it to 1000 } +
            listOf(46, 48, 55, 56, 82).map { it to 2000 }) p[k] = v
    }
    /** The PID table (id 31, keys 1..99), at the PID page's least values. */
    val pid = IntArray(100).also { p -> for ((k, v) in listOf(1 to 60, 3 to 120, 4 to 200, 11 to 200, 12 to 5, 15 to 50)) p[k] = v }
    val waypoints = sortedMapOf<Int, ByteArray>()
    var navi = ByteArray(20)
    @Volatile var target = 0
    /** The break point the app sent back (id 14): latitude, longitude, the waypoint it was on the way to. */
    @Volatile var resume: DoubleArray? = null
    var chunkCount = 0
    val rtcm = java.io.ByteArrayOutputStream()
    /** The points the app sent as location frames (id 11: kind, longitude, latitude), by kind: latitude, longitude. */
    val locations = java.util.concurrent.ConcurrentHashMap<Int, DoubleArray>()
    @Volatile var armed = false
    @Volatile var height = 0f
    @Volatile var flightMode = 0
    @Volatile var lat = 30.0
    @Volatile var lon = 120.0
    /** Where it last armed; return home (5) flies there. */
    private val home = doubleArrayOf(lat, lon)
    /** Ground and vertical speed over the last tick, in tenths of m/s. */
    private var speed = 0
    private var climb = 0
    private var seq = 0
    private var ticks = 0
    @Volatile private var running = false
    private lateinit var socket: DatagramSocket
    private val peer = InetAddress.getByName("127.0.0.1")

    fun start(): StandInDrone {
        socket = DatagramSocket(port, peer)
        socket.soTimeout = 50
        running = true
        Thread(::run, "stand-in drone").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        running = false
    }

    private fun run() {
        val buf = ByteArray(2048)
        var next = System.currentTimeMillis()
        while (running) {
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                parse(buf.copyOf(p.length))
            } catch (ignored: java.net.SocketTimeoutException) {
            }
            val now = System.currentTimeMillis()
            if (now >= next) {
                next = now + 200
                tick()
            }
        }
        socket.close()
    }

    private fun tick() {
        val from = doubleArrayOf(lat, lon, height.toDouble())
        when (flightMode) {
            1 -> if (height < 5f) height += 0.5f
            3 -> land()
            // returns home first, then lands there
            4 -> if (Math.abs(home[0] - lat) + Math.abs(home[1] - lon) > 1e-7) { lat += (home[0] - lat) / 2; lon += (home[1] - lon) / 2 } else land()
        }
        if (flightMode == 20) fly()
        speed = (metres(from[0], from[1]) / 0.2 * 10).toInt()
        climb = ((height - from[2]) / 0.2 * 10).toInt()
        send(3, status())
        if (ticks++ % 5 == 0) {
            send(1, le(2).putShort(ticks.toShort()).array())
            send(12, le(22).putShort(12).putInt((lon * 1e7).toInt()).putInt((lat * 1e7).toInt())
                .putInt(0).putInt((height * 10).toInt()).putInt((System.currentTimeMillis() / 1000).toInt()).array())
        }
    }

    private fun land() {
        if (height > 0f) height = maxOf(0f, height - 0.5f) else { armed = false; flightMode = 0 }
    }

    /**
     * One tick toward waypoint target (its body starts with longitude, latitude) at the route settings' speed (cm/s at
     * byte 8), on to the next on arrival; hovers after the last.
     */
    private fun fly() {
        if (height < 5f) height += 0.5f
        val wp = ByteBuffer.wrap(waypoints[target] ?: return).order(ByteOrder.LITTLE_ENDIAN)
        val via = resume
        val tLon = via?.get(1) ?: (wp.getInt(0) / 1e7)
        val tLat = via?.get(0) ?: (wp.getInt(4) / 1e7)
        val dist = metres(tLat, tLon)
        val step = ByteBuffer.wrap(navi).order(ByteOrder.LITTLE_ENDIAN).getShort(8) / 100.0 * 0.2
        if (dist <= step) {
            lat = tLat; lon = tLon
            if (via != null) resume = null
            else if (waypoints.containsKey(target + 1)) target++ else flightMode = 18
        } else {
            lat += (tLat - lat) * step / dist; lon += (tLon - lon) * step / dist
        }
    }

    /** Metres from here to (tLat, tLon). */
    private fun metres(tLat: Double, tLon: Double) =
        Math.hypot((tLat - lat) * 111320.0, (tLon - lon) * 111320.0 * Math.cos(Math.toRadians(lat)))

    private fun arm() {
        if (!armed) { home[0] = lat; home[1] = lon }
        armed = true
    }

    private fun status(): ByteArray {
        val b = le(80)
        repeat(3) { b.putShort(0) }                 // roll, pitch, yaw
        b.putShort(speed.toShort()).putShort(climb.toShort())  // ground speed, vertical speed
        b.putShort((height * 10).toInt().toShort())  // height, tenths
        repeat(3) { b.putShort(0) }                 // heading, distance, flight time
        b.putShort(0)                                // flow
        b.put(flightMode.toByte()).put((if (armed) 1 else 0).toByte()).putShort(0)
        b.put(12).put(3).put(0).put(100).put(80).put(0).put(250.toByte()).put(50)
        b.putInt((lon * 1e7).toInt()).putInt((lat * 1e7).toInt()).putShort((height).toInt().toShort())
        repeat(7) { b.put(0) }                       // radar .. error code, reserved
        b.putInt(0).putShort(0)                      // area, volume
        b.put(0).put(target.toByte())                // task, route
        repeat(5) { b.put(0) }                       // levels, width, height, light, code
        repeat(3) { b.putShort(0) }                  // acceleration
        return b.array().copyOf(b.position())
    }

    private fun parse(data: ByteArray) {
        var i = 0
        while (i + 8 <= data.size) {
            if (data[i] == 0x55.toByte() && data[i + 1] == 0x66.toByte()) {
                val len = (data[i + 3].toInt() and 0xff) or ((data[i + 4].toInt() and 0xff) shl 8)
                if (i + len + 10 > data.size) return
                val crc = (data[i + len + 8].toInt() and 0xff) or ((data[i + len + 9].toInt() and 0xff) shl 8)
                if (crc == crc16(data, i, len + 8) && data[i + 7].toInt() == 58) synchronized(rtcm) { rtcm.write(data, i + 8, len) }
                i += len + 10
                continue
            }
            if (data[i] != 0xFE.toByte()) { i++; continue }
            val len = data[i + 1].toInt() and 0xff
            if (i + len + 8 > data.size) return
            val crc = (data[i + len + 6].toInt() and 0xff) or ((data[i + len + 7].toInt() and 0xff) shl 8)
            if (crc == crc16(data, i, len + 6)) {
                onFrame(data[i + 4], data[i + 5], ByteBuffer.wrap(data, i + 6, len).slice().order(ByteOrder.LITTLE_ENDIAN))
            }
            i += len + 8
        }
    }

    private fun onFrame(type: Byte, id: Byte, body: ByteBuffer) {
        when (id.toInt()) {
            1 -> send(35, productInfo())                 // the app's handshake reply to a ticket
            20 -> when (body.get().toInt()) {           // request
                35 -> send(35, productInfo())
                41 -> send(41, navi)
                30 -> send(30, table(params))
                31 -> send(31, table(pid))
            }
            30, 31 -> {                                  // parameter / PID write: key, value
                val key = body.short.toInt()
                (if (id.toInt() == 30) params else pid)[key] = body.int
                ack(id, key)
            }
            41 -> { navi = ByteArray(body.remaining()).also { body.get(it) }; ack(41, 0) }   // route settings
            14 -> {                                      // break point to resume from (kind, lon, lat, speed, heading, index)
                body.short
                val bLon = body.int / 1e7
                val bLat = body.int / 1e7
                body.int; body.short
                resume = doubleArrayOf(bLat, bLon, body.get().toDouble())
                ack(14, 0)
            }
            11 -> { val kind = body.get().toInt(); val pLon = body.int / 1e7; locations[kind] = doubleArrayOf(body.int / 1e7, pLon) }
            23 -> ack(23, body.get().toInt())           // switch
            22 -> when (body.get().toInt()) {           // control
                1, 2 -> { arm(); flightMode = 1 }
                4 -> flightMode = 3
                5 -> flightMode = 4
                6 -> {                                  // hover, the mode the app speaks as hovering
                    if (flightMode == 20) send(14, breakPoint())  // route work interrupted: where it stopped
                    flightMode = 18
                }
                // navigation: from the break point sent back, else from the first waypoint
                8 -> if (waypoints.isNotEmpty()) { arm(); flightMode = 20; target = resume?.get(2)?.toInt() ?: waypoints.firstKey() }
            }
            40, 49, 50 -> {                              // waypoint
                val n = body.short.toInt()
                if (n == 1) waypoints.clear()
                waypoints[n] = ByteArray(body.remaining()).also { body.get(it) }
                ack(id, n)
            }
            -56 -> { chunkCount = 0; ack(-56, 0) }       // file start
            -55 -> { val n = body.short.toInt(); if (n == chunkCount + 1) chunkCount = n; ack(-55, chunkCount) }
            -54 -> ack(-54, chunkCount)                  // file end
            113 -> synchronized(rtcm) { rtcm.write(body.array(), body.arrayOffset() + body.position(), body.remaining()) }
        }
    }

    private fun ack(kind: Byte, count: Int) = ack(kind.toInt(), count)

    private fun ack(kind: Int, count: Int) =
        send(21, le(11).put(kind.toByte()).putShort(count.toShort()).putInt(0).putInt(0).array())

    /** Id 14's 26 bytes: kind, longitude, latitude, speed, heading, the waypoint flown to, then zeros. */
    private fun breakPoint(): ByteArray =
        le(26).putShort(0).putInt((lon * 1e7).toInt()).putInt((lat * 1e7).toInt()).putInt(0).putShort(0).put(target.toByte()).array()

    private fun productInfo(): ByteArray {
        val b = le(139)
        b.put("STANDIN".toByteArray().copyOf(10)).putInt(100).putInt(1).putInt(0)
        b.put(ByteArray(15)).put("1.0".toByteArray().copyOf(10)).put("local".toByteArray().copyOf(10)).putInt(2024)
        b.put(ByteArray(40)).put("SN-STANDIN-000000001".toByteArray()).put("1".toByteArray().copyOf(10))
        b.putInt(0).putInt(1)
        return b.array()
    }

    /** Table ids 30/31: "VKZ1", then keys 1..99 as shorts. */
    private fun table(values: IntArray) = le(4 + 2 * 99).put("VKZ1".toByteArray()).apply { for (k in 1 until 100) putShort(values[k].toShort()) }.array()

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    @Synchronized
    private fun send(id: Int, body: ByteArray) {
        val f = ByteArray(body.size + 8)
        f[0] = 0xFE.toByte(); f[1] = body.size.toByte(); f[2] = (seq++).toByte(); f[3] = 0; f[4] = 0; f[5] = id.toByte()
        System.arraycopy(body, 0, f, 6, body.size)
        val crc = crc16(f, 0, body.size + 6)
        f[f.size - 2] = crc.toByte(); f[f.size - 1] = (crc shr 8).toByte()
        socket.send(DatagramPacket(f, f.size, peer, appPort))
    }

    companion object {
        /** CRC-16/MCRF4XX, as the app's frames carry. */
        fun crc16(d: ByteArray, off: Int, len: Int): Int {
            var crc = 0xFFFF
            for (i in off until off + len) {
                var t = (d[i].toInt() xor crc) and 0xFF
                t = (t xor (t shl 4)) and 0xFF
                crc = ((crc shr 8) xor (t shl 8) xor (t shl 3) xor (t shr 4)) and 0xFFFF
            }
            return crc
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val drone = StandInDrone(args.getOrNull(0)?.toInt() ?: 14560, args.getOrNull(1)?.toInt() ?: 14550).start()
            println("stand-in drone on 127.0.0.1:${args.getOrNull(0) ?: 14560}")
            while (true) Thread.sleep(1000)
        }
    }
}
