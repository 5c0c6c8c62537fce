package app.log

import app.protocol.BkInfo
import app.protocol.ExtendedStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sortie file written during a flight is read back as the sortie AgsApp uploads. */
@RunWith(RobolectricTestRunner::class)
class SortieFileTest {
    @Test
    fun writtenSortieIsReadBack() {
        val context = RuntimeEnvironment.getApplication()
        val writer = TrackFileWriter(context, "D7", 3)
        writer.writeInfo(5f, 3f, 1000L, 0L, 11L, 12L)
        for (i in 0 until 3) {
            writer.writeStatus(ExtendedStatus().apply {
                latitude = 30.0; longitude = 120.0 + i * 0.001; height = 3f; pumpState = 1
                area = i * 0.5; volume = i * 0.25f
            })
        }
        writer.writeBreak(BkInfo().apply { index = 2; latitude = 30.0; longitude = 120.0015 })
        writer.stop()

        val reader = TrackFileReader(context, writer.file)
        val sortie = reader.sortie!!
        assertEquals("D7", sortie.id)
        assertEquals(3, sortie.sortie)
        assertEquals(3, sortie.track.size)
        assertEquals(1.0f, sortie.workArea, 1e-3f)
        assertEquals(0.5f, sortie.drug, 1e-3f)
        assertEquals(11L, sortie.blockId)
        assertEquals(12L, sortie.localBlockId)
        assertEquals(120.0015, reader.currentBreak!!.longitude, 1e-6)
    }
}
