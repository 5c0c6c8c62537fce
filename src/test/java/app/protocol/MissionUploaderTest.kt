/*
 * Checks that MissionUploader sends a wayline mission one waypoint frame at a time through its
 * send callback. It resends the current frame on the main looper's timer until a kind 40 status
 * carrying that waypoint's id arrives, and only then moves on. Progress goes to the listener's
 * onRecord as PairRecord values. A second PacketCodec plays the drone: its encoded status frames
 * are fed back through onData.
 */
package app.protocol

import android.os.Looper
import app.gps.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MissionUploaderTest {

    @Test
    fun waypointsGoOutOneByOneAndCompleteOnlyWhenEachIsAcknowledged() {
        val sent = mutableListOf<ByteArray>()
        val progress = mutableListOf<PairRecord>()
        val link = object : EventListener {
            override fun onEvent(o: Any) {}
            override fun onRecord(o: Any) { if (o is PairRecord) progress.add(o) }
            override fun onClose() {}
            override fun onReady(b: Boolean) {}
        }
        val uploader = MissionUploader(0, 1, link) { sent.add(it) }
        val drone = PacketCodec(0)
        // Reads the waypoint id from bytes 6 and 7 of a sent frame as a little-endian 16-bit
        // value. Byte 5 holds the frame kind, checked against 40 below.
        fun waypointId(frame: ByteArray) = (frame[6].toInt() and 0xff) or (frame[7].toInt() shl 8)
        fun ack(id: Int) = uploader.onData(drone.encodeStatus(40.toByte(), id.toShort(), 0))

        uploader.uploadWaylineMission(listOf(TrackPoint(30.0, 120.0, false, 0), TrackPoint(30.001, 120.001, false, 0)), 5f)
        assertEquals(1, sent.size)
        assertEquals(40.toByte(), sent[0][5])
        assertEquals(1, waypointId(sent[0]))

        // no acknowledgement: the same waypoint is sent again after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(2, sent.size)
        assertEquals(1, waypointId(sent[1]))

        ack(1)
        assertEquals(3, sent.size)
        assertEquals(2, waypointId(sent[2]))
        // Each acknowledgement yields a record of (acknowledged id, total waypoints), so ack(1) of
        // two waypoints gives 1 to 2.
        assertEquals(listOf(1 to 2), progress.map { it.first to it.second })

        ack(2)
        // Acknowledging the last waypoint sends no further frame.
        assertEquals(3, sent.size)
        assertEquals(listOf(1 to 2, 2 to 2), progress.map { it.first to it.second })
    }
}
