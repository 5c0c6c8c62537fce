package base

import android.os.Bundle
import android.os.Environment
import android.view.View
import app.ags.net.AgsNet
import app.data.GeoUtils
import app.data.KmlCodec
import app.format.ContextUtils
import app.format.formatMillis
import app.ids.ViewIds
import com.ixdenix.ags.model.TrackBrief
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity
import java.io.File

/**
 * Sorties on one map: the subclass names them in [loadSortieIds], this screen draws their tracks
 * and writes them out as CSV or KML.
 */
abstract class BaseSortieActivity(layout: Int) : ToolbarMapBaseActivity(layout) {
    // The tracks on the map, in the order they were drawn; the exports write these.
    private val tracks = ArrayList<TrackBrief>()

    abstract suspend fun loadSortieIds(): List<Long>

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The subclass's onCreate has run by now, so the hook reads the state it set there.
        loadSorties()
    }

    fun loadSorties() {
        findViewById<View>(ViewIds.loadingView)?.visibility = View.VISIBLE
        launchJob {
            val ids = loadSortieIds()
            tracks.clear()
            canvas.reset()
            // Track briefs are requested for at most 80 sorties at a time.
            for (chunk in ids.chunked(80)) {
                val (list, error) = AgsNet.getTrackBriefs(chunk)
                if (error != null) {
                    ContextUtils.showToast(this, error)
                } else if (list != null) {
                    for (track in list) {
                        val points = track.droneInfos?.map { GeoUtils.LatLng2(it.lat, it.lng) } ?: continue
                        canvas.drawLinesDefault("t${tracks.size}", points)
                        tracks.add(track)
                    }
                }
            }
            canvas.invalidate()
            findViewById<View>(ViewIds.loadingView)?.visibility = View.GONE
        }
    }

    // One line a track point: sortie id, record time, position, height, speed and flow.
    fun exportCsv() {
        val file = exportFile("csv")
        file.bufferedWriter().use { out ->
            out.write("sortie,time,lat,lng,height,speed,flow\n")
            for (track in tracks) {
                track.droneInfos?.forEach {
                    out.write("${track.id},${it.recordTime.formatMillis("yyyy-MM-dd HH:mm:ss")},${it.lat},${it.lng},${it.height},${it.xspeed},${it.flowSpeed}\n")
                }
            }
        }
        ContextUtils.showToast(this, file.absolutePath)
    }

    // One placemark a sortie, named by its id, holding its track.
    fun exportKml() {
        val file = exportFile("kml")
        val placemarks = tracks.map { track ->
            val points = track.droneInfos.orEmpty().map { GeoUtils.LatLngAlt(it.lat, it.lng, it.height.toDouble()) }
            KmlCodec.Placemark(track.id.toString(), "track", points)
        }
        KmlCodec().save(file, placemarks) { ContextUtils.showToast(this, file.absolutePath) }
    }

    private fun exportFile(extension: String) = File(
        Environment.getExternalStorageDirectory(),
        "sorties-${System.currentTimeMillis().formatMillis("yyyyMMdd-HHmm")}.$extension"
    )
}
