/*
 * Fills in elevations for a track's points and then hands the track to RouteTask. setInputs must
 * be called before execute, because param is lateinit and is read unconditionally. The target and
 * the points are packed as lat/lon pairs and sent to AgsNet for heights, which are logged and used
 * to set each point's elevation.
 */
package app.rtk.task

import app.ags.net.AgsNet
import app.data.GeoUtils.LatLngAlt
import app.data.LogFile
import app.format.formatDouble
import app.format.formatFloat
import app.gps.TrackStyle
import app.ids.StringIds
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneObject

class NaviTask(private val drone: DroneObject, private val mode: Int) : ProgressTask() {
    private var navigation: LatLngAlt? = null
    private lateinit var param: TrackStyle
    fun setInputs(navigation: LatLngAlt?, param: TrackStyle) {
        this.navigation = navigation
        this.param = param
    }

    private fun sendPath(list: List<Double>, heights: FloatArray) {
        val builder = StringBuilder()
        // Height i is written with the pair at list[2i] and list[2i+1], giving space-separated
        // lat,lon,height triples.
        for ((i, height) in heights.withIndex()) {
            builder.append(
                "${formatDouble(list[i * 2], 7)},${
                    formatDouble(
                        list[i * 2 + 1],
                        7
                    )
                },${formatFloat(height, 2)} "
            )
        }
        LogFile.write(builder.toString())
    }

    override suspend fun execute(): Pair<Boolean, String?> {
        val target = navigation
        val points = param.points
        val height = param.height
        if (target != null && points != null) {
            showMessage(getString2(StringIds.progressMessage))
            // The target goes first, so its height lands at index 0 and point k's height at index
            // k+1.
            val list = mutableListOf(target.lat, target.lon)
            for (p in points) {
                list.add(p.lat)
                list.add(p.lon)
            }
            val (heights, err) = AgsNet.convertCoordinates(list.toDoubleArray())
            if (err != null) {
                LogFile.write("no height found")
            } else if (heights != null) {
                sendPath(list, heights)
                // Heights are taken relative to the first sample, which is the target
                for ((i, point) in points.withIndex()) {
                    // For example, target height 50, heights[0] 10, heights[i+1] 13 and param
                    // height 20 give an elevation of 73.
                    point.elevation = target.height.toFloat() + (heights[i + 1] - heights[0]) + height
                }
            }
        }
        // This runs even when the target or points are null or the lookup fails, and then
        // elevations are left unchanged.
        return startChild(RouteTask(drone, param))
    }
}
