package com.ixdenix.ags.view.activity

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.ags.net.AgsNet
import app.data.GeoUtils
import app.data.KmlCodec
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Two sorties on one map, as the drone history's "show on map" opens it, written out as CSV and as KML. */
@RunWith(RobolectricTestRunner::class)
class SortieMapExportTest {
    private val cloud = StandInCloud("13800000074")

    @After
    fun tearDown() = cloud.stop()

    /**
     * A depth-first search that returns the first ListView at or under this view, or null when
     * there is none.
     */
    private fun View.listView(): ListView? = this as? ListView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).listView() } }

    /** Presses the export button and picks [position] (0 CSV, 1 KML); returns the file written. */
    private fun export(screen: SortieMapActivity, position: Int, extension: String): File {
        screen.findViewById<View>(R.id.exportButton).press()
        val list = ShadowDialog.getLatestDialog().window!!.decorView.listView()!!
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        // single fails when no file or more than one file matches. Each export in this test uses
        // its own extension, so a second export of the same type would fail here.
        return Environment.getExternalStorageDirectory().listFiles()!!.single { it.name.startsWith("sorties-") && it.name.endsWith(extension) }
    }

    @Test
    fun writesTheSortiesTracksAsCsvAndKml() {
        val ids = runBlocking {
            SessionState.networkAvailable = true
            val now = System.currentTimeMillis()
            AgsNet.uploadPlanSortie(null, Sortie("SN501", 1, 3f, 2, 5f, 1.5f, mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000"), now, null, 100, 300, 1.5, "rice"))
            // The second sortie has two points and starts 600,000 ms (ten minutes) after the
            // first.
            AgsNet.uploadPlanSortie(null, Sortie("SN501", 2, 3f, 2, 5f, 1.5f, mutableListOf("30.2000,120.2000", "30.2010,120.2010"), now + 600_000, null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            // Page 1 with a size of 10 holds both uploaded sorties, so their ids come back as a
            // pair.
            AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list.map { it.id }.toLongArray()
        }
        assertEquals(2, ids.size)
        val intent = Intent(RuntimeEnvironment.getApplication(), SortieMapActivity::class.java)
            .putExtra("ids", ids).putExtra("workIds", emptyArray<String>())
        val screen = Robolectric.buildActivity(SortieMapActivity::class.java, intent).setup().get()
        // The screen is ready once its loading view is gone, which is checked for up to 10 s.
        assertTrue(waitFor { screen.findViewById<View>(R.id.loadingView).visibility == View.GONE })

        // CSV: a header, then one line a track point (3 + 2), each starting with its sortie's id
        val csv = export(screen, 0, ".csv").readLines()
        assertEquals("sortie,time,lat,lng,height,speed,flow", csv[0])
        // One line for each track point: 3 from the first sortie plus 2 from the second gives 5.
        assertEquals(5, csv.drop(1).size)
        assertEquals(ids.toSet(), csv.drop(1).map { it.substringBefore(',').toLong() }.toSet())
        // The second sortie's second point, 30.2010,120.2010, is expected as 30.201,120.201.
        assertTrue(csv.any { it.contains(",30.201,120.201,") })

        // KML: one track placemark a sortie, named by its id, with its points read back
        val kml = KmlCodec()
        assertTrue(kml.parseFile(export(screen, 1, ".kml")))
        val tracks = kml.getPlacemarks().associate { it.name to (it.data as List<*>).size }
        assertEquals(ids.map { it.toString() }.toSet(), tracks.keys)
        // Sorted point counts: 2 for the second sortie, 3 for the first.
        assertEquals(listOf(2, 3), tracks.values.sorted())
        // The placemark with 3 points is the first sortie, whose first point was uploaded as
        // 30.1000,120.1000.
        val first = (kml.getPlacemarks().first { it.data.let { d -> (d as List<*>).size == 3 } }.data as List<*>)[0] as GeoUtils.LatLngAlt
        assertEquals(30.1, first.lat, 1e-6)
        assertEquals(120.1, first.lon, 1e-6)
    }
}
