/*
 * Converts between geographic point and vertex lists and the flat double arrays or string arrays
 * used to store them. Points are packed as lat,lon pairs and vertices as lat,lon,height triples.
 * Heights can also travel in a separate array that is indexed per point. The list-of-lists
 * converters share one rule: the first inner entry is always kept, but later empty entries are
 * dropped.
 */
package app.log

import app.data.GeoUtils
import app.gps.TrackPoint

internal object PathConverter {

    // ---- paths (x,y) -> tuples ----

    fun flattenPoints(data: List<GeoUtils.LatLng2>): DoubleArray {
        // Output length is twice the point count, so two points give [lat0, lon0, lat1, lon1].
        val coords = ArrayList<Double>()
        for (point in data) {
            coords.add(point.lat)
            coords.add(point.lon)
        }
        return coords.toDoubleArray()
    }

    fun flattenPointMatrix(data: List<List<GeoUtils.LatLng2>>): Array<DoubleArray> {
        val arrays = ArrayList<DoubleArray>()
        var index = 0
        for (t in data) {
            // The first ring is kept even when it is empty, so its position in the output stays at
            // 0; later empty rings are skipped, e.g. [[a], [], [b]] becomes two arrays.
            if (index == 0 || !t.isEmpty()) {
                arrays.add(flattenPoints(t))
            }
            index++
        }
        return arrays.toTypedArray()
    }

    // ---- vertices (x,y,z) -> tuples ----

    fun flattenVertices(data: List<GeoUtils.LatLngAlt>): DoubleArray {
        // Output length is three times the vertex count, in lat, lon, height order.
        val coords = ArrayList<Double>()
        for (vertex in data) {
            coords.add(vertex.lat)
            coords.add(vertex.lon)
            coords.add(vertex.height)
        }
        return coords.toDoubleArray()
    }

    // ---- tuples -> paths (x,y) ----

    fun toPoints(data: DoubleArray): List<GeoUtils.LatLng2> {
        val points = ArrayList<GeoUtils.LatLng2>()
        // Reads consecutive pairs, so an array of 6 values yields 3 points.
        for (i in 0 until data.size step 2) {
            points.add(GeoUtils.LatLng2(data[i], data[i + 1]))
        }
        return points
    }

    // ---- tuples -> vertices (x,y,z) ----

    fun toVertices(ring: List<GeoUtils.LatLng2>, values: DoubleArray?): List<GeoUtils.LatLngAlt> {
        val vertices = ArrayList<GeoUtils.LatLngAlt>()
        var index = 0
        for (point in ring) {
            // A null or empty values array gives every vertex height 0.0; otherwise the height is
            // read at the same position as the point in the ring.
            val h = if (values != null && !values.isEmpty()) values[index] else 0.0
            vertices.add(GeoUtils.LatLngAlt(point.lat, point.lon, h))
            index++
        }
        return vertices
    }

    fun toVertexPairs(coords: DoubleArray, values: DoubleArray?): List<GeoUtils.LatLngAlt> {
        val vertices = ArrayList<GeoUtils.LatLngAlt>()
        for (i in 0 until coords.size step 2) {
            // if height unknown, default to 0.0
            val h = if (values != null && !values.isEmpty()) values[i / 2] else 0.0
            vertices.add(GeoUtils.LatLngAlt(coords[i], coords[i + 1], h))
        }
        return vertices
    }

    fun toVertexTriples(s: DoubleArray?): List<GeoUtils.LatLngAlt> {
        if (s == null) return emptyList()
        val vertices = ArrayList<GeoUtils.LatLngAlt>()
        for (i in 0 until s.size step 3) {
            // Reads consecutive triples, so an array of 9 values yields 3 vertices.
            vertices.add(GeoUtils.LatLngAlt(s[i], s[i + 1], s[i + 2]))
        }
        return vertices
    }

    fun toPointLists(data: Array<DoubleArray>?): List<List<GeoUtils.LatLng2>> {
        if (data == null) return emptyList()

        val output = ArrayList<List<GeoUtils.LatLng2>>()
        var index = 0
        for (t in data.withIndex()) {
            // Same rule as flattenPointMatrix: the first array is kept even if empty, and later
            // empty arrays are dropped.
            if (index == 0 || !t.value.isEmpty()) {
                output.add(toPoints(t.value))
            }
            index++
        }

        return output
    }

    fun toVertexLists(data: Array<DoubleArray>?, heights: Array<DoubleArray>?): List<List<GeoUtils.LatLngAlt>> {
        if (data == null) return emptyList()
        val lists = ArrayList<List<GeoUtils.LatLngAlt>>()
        var slot = 0
        // Every entry is converted; a non-null heights array is read at the same index as data.
        for (t in 0 until data.size) {
            lists.add(toVertexPairs(data[t], heights?.get(slot)))
            slot++
        }
        return lists
    }

    fun toPairedVertexLists(pairs: Array<DoubleArray>?, heights: Array<DoubleArray>?): List<List<GeoUtils.LatLngAlt>> {
        if (pairs == null) return emptyList()
        val output = ArrayList<List<GeoUtils.LatLngAlt>>()
        var i = 0
        for (t in pairs.withIndex()) {
            // The heights index follows the position in pairs, not in the output, so a skipped
            // empty entry still uses up its heights slot.
            if (i == 0 || !t.value.isEmpty()) {
                output.add(toVertexPairs(t.value, heights?.get(i)))
            }
            i++
        }
        return output
    }

    fun extractThirds(ring: List<GeoUtils.LatLngAlt>): DoubleArray {
        // The result is the reverse of the height part of toVertices: one height per ring vertex,
        // in ring order.
        val heights = DoubleArray(ring.size)
        run {
            var idx = 0
            val count = ring.size
            while (idx < count) {
                heights[idx] = ring[idx].height
                idx++
            }
        }
        return heights
    }

    // ---- raw (Array<String>) -> structured ----

    fun parseSegments(data: Array<String>): List<TrackPoint> {
        val points = ArrayList<TrackPoint>()
        for (s in data) {
            // Each string becomes one TrackPoint, in input order; toStringArray below maps them
            // back one string per point.
            points.add(TrackPoint.parseString(s))
        }
        return points
    }

    fun toStringArray(data: List<TrackPoint>): Array<String> {
        val lines = ArrayList<String>()
        for (sample in data) {
            lines.add(sample.toString())
        }
        return lines.toTypedArray()
    }
}
