/*
 * A route point that carries a spraying flag, segment markers and per-point flight settings, and
 * round-trips through a comma-separated line. toString writes eleven fields in a fixed order, and
 * parseString reads them back in that same order. The segment number is never written, so every
 * parsed point gets segment 0.
 */
package app.gps

import app.data.GeoUtils
import java.util.Locale

class TrackPoint(lat: Double, lon: Double, var spraying: Boolean, var segment: Int): GeoUtils.LatLng2(lat, lon) {

    var segmentEnd = false
    var mode: Int = 1

    var elevation: Float = 0f
    var lineWidth: Float = 10f
    var height: Float = 5f
    var pumpTime: Int = 5
    var lineMission: Int = 1
    var heightType = 0


    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale. Coordinates are
     * rounded to seven decimals, so 1.23456789 becomes "1.2345679". Elevation, width and height
     * are rounded to two decimals.
     */
    override fun toString(): String = java.lang.String.format(Locale.US, "%.7f,%.7f,%d,%d,%d,%.2f,%.2f,%.2f,%d,%d,%d", lat, lon, if (spraying) 1 else 0, if (segmentEnd) 1 else 0, mode, elevation, lineWidth, height, pumpTime, lineMission, heightType)

    companion object {

        fun parseString(s: String): TrackPoint {
            // Fewer than four parts throws IndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException.
            val parts = s.split(",")

            val lat = parts[0].toDouble()
            val lon = parts[1].toDouble()
            // Any value other than 1, such as 2, reads as false. toString only ever writes 0 or 1.
            val selected = parts[2].toInt() == 1
            val point = TrackPoint(lat, lon, selected, 0)
            point.segmentEnd = parts[3].toInt() == 1
            // Later fields are optional and keep their defaults when absent, so "1.0,2.0,1,0"
            // gives mode 1 and elevation 0.
            if (parts.size > 4) {
                point.mode = parts[4].toInt()
            }
            if (parts.size > 5) {
                point.elevation = parts[5].toFloat()
            }
            if (parts.size > 6) {
                point.lineWidth = parts[6].toFloat()
            }
            if (parts.size > 7) {
                point.height = parts[7].toFloat()
            }
            if (parts.size > 8) {
                point.pumpTime = parts[8].toInt()
            }
            if (parts.size > 9) {
                point.lineMission = parts[9].toInt()
            }
            if (parts.size > 10) {
                point.heightType = parts[10].toInt()
            }
            return point
        }
    }
}
