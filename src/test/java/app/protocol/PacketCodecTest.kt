/*
 * Round-trips frames through PacketCodec. A body is built by an encode method or by allocBuffer
 * and finish, then fed back with feed, which hands each decoded body to a ParseListener's onEvent
 * with its kind byte. The tests check that decoded values match and that a frame with one altered
 * byte yields no event. They also check how parameter-table and device-info bodies map onto their
 * fields.
 */
package app.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketCodecTest {

    /**
     * Keeps only onEvent results, in arrival order, so a test can count decoded frames and read
     * the last one.
     */
    private class Collector : Protocol.ParseListener {
        val events = mutableListOf<Pair<Byte, Any>>()
        override fun onEvent(subType: Byte, result: Any) { events.add(subType to result) }
        override fun onPacket(subType: Byte, result: Any) {}
    }

    @Test
    fun encodedFrameDecodesToTheSameValuesAndACorruptOneIsDropped() {
        val codec = PacketCodec(0)
        val info = BkInfo().apply {
            kind = 2; latitude = 30.1234567; longitude = 120.7654321; speed = 5.5f; heading = 90.25f
            index = 3; groupId = 7; level = 1; flag = 4; code = 9; distance = 12.5f
        }
        val frame = codec.encodeBkInfo(info)
        val out = Collector()
        codec.feed(frame, out)
        assertEquals(1, out.events.size)
        assertEquals(14.toByte(), out.events[0].first)
        val back = out.events[0].second as BkInfo
        // Compares the string forms, so every field that toString prints must survive encoding and
        // decoding.
        assertEquals(info.toString(), back.toString())

        val bad = codec.encodeBkInfo(info)
        // Changing one byte inside the frame makes feed drop it, so the event count stays at one.
        bad[10] = (bad[10] + 1).toByte()
        codec.feed(bad, out)
        assertEquals(1, out.events.size)
    }

    @Test
    fun paramTableReadsIntoCalibrationEventWithItsScaling() {
        val codec = PacketCodec(0)
        // Sizes the body for a four-byte tag followed by five 16-bit values.
        val w = codec.allocBuffer(4 + 2 * 5)
        w.writeAll("VKZ1".toByteArray())
        for (v in intArrayOf(10, 20, 30, 40, 123)) w.writeShort(v.toShort())
        val out = Collector()
        codec.feed(w.finish(30.toByte()), out)
        val event = out.events.single().second as CalibrationEvent
        assertEquals(5, event.points.size)
        // Keys are numbered from 1 in the order the values were written, so the first short, 10,
        // is key 1.
        assertEquals(10, event.getInt(1))
        assertEquals(10f, event.getFloat(1), 0f)
        // key 5 is carried in tenths
        assertEquals(123, event.getInt(5))
        assertEquals(12.3f, event.getFloat(5), 0.0001f)
        // Key 6 was never written and reads back as 0.
        assertTrue(event.getInt(6) == 0)
    }

    @Test
    fun healthFrameKeepsEachFieldInItsOwnSlot() {
        val codec = PacketCodec(0)
        val w = codec.allocBuffer(2 + 3 + 2 * 3)
        // raw device code 10 is device type 7, the health body
        w.writeShort(10.toShort())
        w.writeByte(1.toByte()); w.writeByte(2.toByte()); w.writeByte(3.toByte())
        w.writeShort(4.toShort()); w.writeShort(5.toShort()); w.writeShort(6.toShort())
        val out = Collector()
        codec.feed(w.finish(27.toByte()), out)
        // The three bytes, then the three shorts, must land in mode, channel, priority, sequence,
        // retries and timeout, in that order.
        val health = (out.events.single().second as DevInfo).info as PackedConfig
        assertEquals(listOf(1, 2, 3, 4, 5, 6), with(health) {
            listOf(mode.toInt(), channel.toInt(), priority.toInt(), sequence.toInt(), retries.toInt(), timeout.toInt())
        })
    }
}
