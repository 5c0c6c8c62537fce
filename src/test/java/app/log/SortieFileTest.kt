/*
 * Writes sortie files with TrackFileWriter and checks how they come back. The first test reads one
 * with TrackFileReader: id and sortie number come from the writer's constructor, block ids from
 * writeInfo, one track point from each writeStatus, and the break point from writeBreak. The
 * second sends a connectivity broadcast with Wi-Fi up, waits until the app has deleted the file,
 * then asks StandInCloud for the uploaded sorties.
 */
package app.log

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.ags.net.AgsNet
import app.ids.SessionState
import app.protocol.BkInfo
import app.protocol.ExtendedStatus
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The sortie file written during a flight is read back as the sortie AgsApp uploads. */
@RunWith(RobolectricTestRunner::class)
class SortieFileTest {
    @Test
    fun writtenSortieIsReadBack() {
        val context = RuntimeEnvironment.getApplication()
        val writer = TrackFileWriter(context, "D7", 3)
        // The last two arguments come back as blockId and localBlockId.
        writer.writeInfo(5f, 3f, 1000L, 0L, 11L, 12L)
        for (i in 0 until 3) {
            writer.writeStatus(ExtendedStatus().apply {
                latitude = 30.0; longitude = 120.0 + i * 0.001; height = 3f; pumpState = 1
                // area runs 0, 0.5, 1.0 and volume 0, 0.25, 0.5; workArea 1.0 and drug 0.5 match
                // the last status, not the sums 1.5 and 0.75.
                area = i * 0.5; volume = i * 0.25f
            })
        }
        writer.writeBreak(BkInfo().apply { index = 2; latitude = 30.0; longitude = 120.0015 })
        // Called before reading so the file is complete.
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

    @Test
    fun anUntouchedSortieFileIsUploadedAndRemovedByTheAppsNetworkCheck() {
        // Created before the broadcast and stopped at the end of the test.
        val cloud = StandInCloud()
        val context = RuntimeEnvironment.getApplication()
        val writer = TrackFileWriter(context, "D8", 1)
        writer.writeInfo(5f, 3f, 1000L, 0L, 0L, 0L)
        for (i in 0 until 2) writer.writeStatus(ExtendedStatus().apply { latitude = 30.0; longitude = 120.0 + i * 0.001; height = 3f })
        writer.stop()
        // Files touched in the last 30 minutes may still be written: this one is older.
        writer.file.setLastModified(System.currentTimeMillis() - 31 * 60_000L)

        // The network comes up (Wi-Fi): AgsApp's receiver syncs and sends the file up.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network Wi-Fi transport through Robolectric shadows, so the broadcast
        // reports Wi-Fi to the app's receiver.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // waitFor polls the condition and returns whether it became true, here once the file is
        // deleted.
        assertTrue(waitFor { !writer.file.exists() })
        // The sorties listed must hold exactly the one for drone D8.
        val uploaded = runBlocking { AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list }
        assertEquals(listOf("D8"), uploaded.map { it.droneId })
        // Resets the shared network flag so later tests start offline.
        SessionState.networkAvailable = false
        cloud.stop()
    }
}
