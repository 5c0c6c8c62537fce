package app.protocol

import android.os.Looper
import app.viewmodel2.DroneObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** How a settings page's parameter writes go out: scaled per key, one at a time, resent until acknowledged. */
@RunWith(RobolectricTestRunner::class)
class SettingsWriteRulesTest {

    @Test
    fun parameterWritesAreScaledQueuedAndResentUntilAcknowledged() {
        val sent = mutableListOf<ByteArray>()
        val drone = DroneObject(1) { sent.add(it) }
        val results = mutableListOf<Boolean>()
        drone.addStatusListener { ok: Boolean -> results.add(ok) }
        val codec = PacketCodec(0)
        fun writes() = sent.filter { it[5] == 30.toByte() }.map {
            ByteBuffer.wrap(it, 6, 6).order(ByteOrder.LITTLE_ENDIAN).let { b -> b.short.toInt() to b.int }
        }
        fun ack(key: Int) = drone.onData(codec.encodeStatus(30.toByte(), key.toShort(), 0))
        fun wait(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        // key 5 is carried in tenths; key 4 is whole, truncated
        drone.setFloatParam(5, 12.3f)
        drone.setFloatParam(4, 7.9f)
        assertEquals(listOf(5 to 123), writes())

        // no acknowledgement: the same write again after 1 s; the second waits behind it
        wait(1100)
        assertEquals(listOf(5 to 123, 5 to 123), writes())
        // an acknowledgement of another key leaves it at the head
        ack(4)
        wait(100)
        assertEquals(2, writes().size)

        ack(5)
        wait(100)
        assertEquals(listOf(5 to 123, 5 to 123, 4 to 7), writes())
        // every kind 30 reply asks for the table again
        assertEquals(true, sent.any { it[5] == 20.toByte() && it[6] == 30.toByte() })

        // a drone that never answers: five attempts in all, then the write is dropped as failed
        wait(6000)
        assertEquals(List(5) { 4 to 7 }, writes().drop(2))
        assertEquals(false, results.last())
    }
}
