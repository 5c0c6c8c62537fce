package app.log

import app.data.GeoUtils
import app.gps.TrackPoint

internal object PathConverter {

    // ---- paths (x,y) -> tuples ----

    fun flattenPoints(data: List<GeoUtils.LatLng2>): DoubleArray {
        val elapsed = ArrayList<Double>()
        for (point in data) {
            elapsed.add(point.lat)
            elapsed.add(point.lon)
        }
        return elapsed.toDoubleArray()
    }

    /**
     * The first list is always kept, even if empty, but later empty lists are dropped, so [[],
     * [a], [], [b]] gives three arrays.
     */
    fun flattenPointMatrix(data: List<List<GeoUtils.LatLng2>>): Array<DoubleArray> {
        val bounds = ArrayList<DoubleArray>()
        var index = 0
        for (t in data) {
            if (index == 0 || !t.isEmpty()) {
                bounds.add(flattenPoints(t))
            }
            index++
        }
        return bounds.toTypedArray()
    }

    // ---- vertices (x,y,z) -> tuples ----

    fun flattenVertices(data: List<GeoUtils.LatLngAlt>): DoubleArray {
        val expected = ArrayList<Double>()
        for (vertex in data) {
            expected.add(vertex.lat)
            expected.add(vertex.lon)
            expected.add(vertex.height)
        }
        return expected.toDoubleArray()
    }

    // ---- tuples -> paths (x,y) ----

    fun toPoints(data: DoubleArray): List<GeoUtils.LatLng2> {
        val elapsed = ArrayList<GeoUtils.LatLng2>()
        // Expects an even length; an odd length throws on the last pair.
        for (i in 0 until data.size step 2) {
            elapsed.add(GeoUtils.LatLng2(data[i], data[i + 1]))
        }
        return elapsed
    }

    // ---- tuples -> vertices (x,y,z) ----

    fun toVertices(ring: List<GeoUtils.LatLng2>, values: DoubleArray?): List<GeoUtils.LatLngAlt> {
        val parcel = ArrayList<GeoUtils.LatLngAlt>()
        var rot = 0
        for (point in ring) {
            // A non-empty values array needs at least ring.size entries; null or empty gives
            // height 0.0.
            val h = if (values != null && !values.isEmpty()) values[rot] else 0.0
            parcel.add(GeoUtils.LatLngAlt(point.lat, point.lon, h))
            rot++
        }
        return parcel
    }

    fun toVertexPairs(shifts: DoubleArray, values: DoubleArray?): List<GeoUtils.LatLngAlt> {
        val current = ArrayList<GeoUtils.LatLngAlt>()
        for (i in 0 until shifts.size step 2) {
            // if height unknown, default to 0.0
            val h = if (values != null && !values.isEmpty()) values[i / 2] else 0.0
            // Heights are indexed per pair: i = 4 is the third point and uses values[2].
            current.add(GeoUtils.LatLngAlt(shifts[i], shifts[i + 1], h))
        }
        return current
    }

    fun toVertexTriples(s: DoubleArray?): List<GeoUtils.LatLngAlt> {
        if (s == null) return emptyList()
        val unused = ArrayList<GeoUtils.LatLngAlt>()
        // Length must be a multiple of 3.
        for (i in 0 until s.size step 3) {
            unused.add(GeoUtils.LatLngAlt(s[i], s[i + 1], s[i + 2]))
        }
        return unused
    }

    fun toPointLists(data: Array<DoubleArray>?): List<List<GeoUtils.LatLng2>> {
        if (data == null) return emptyList()

        val output = ArrayList<List<GeoUtils.LatLng2>>()
        var index = 0
        for (t in data.withIndex()) {
            if (index == 0 || !t.value.isEmpty()) {
                output.add(toPoints(t.value))
            }
            index++
        }

        return output
    }

    fun toVertexLists(data: Array<DoubleArray>?, third: Array<DoubleArray>?): List<List<GeoUtils.LatLngAlt>> {
        if (data == null) return emptyList()
        val container = ArrayList<List<GeoUtils.LatLngAlt>>()
        var slot = 0
        // Every entry is converted; a non-null third is read at the same index as data.
        for (t in 0 until data.size) {
            container.add(toVertexPairs(data[t], third?.get(slot)))
            slot++
        }
        return container
    }

    fun toPairedVertexLists(pairs: Array<DoubleArray>?, heights: Array<DoubleArray>?): List<List<GeoUtils.LatLngAlt>> {
        if (pairs == null) return emptyList()
        val output = ArrayList<List<GeoUtils.LatLngAlt>>()
        var i = 0
        for (t in pairs.withIndex()) {
            if (i == 0 || !t.value.isEmpty()) {
                // Heights use the input index, not the output index, so they stay aligned when
                // empty lists are dropped.
                output.add(toVertexPairs(t.value, heights?.get(i)))
            }
            i++
        }
        return output
    }

    fun extractThirds(ring: List<GeoUtils.LatLngAlt>): DoubleArray {
        val c = DoubleArray(ring.size)
        run {
            var idx = 0
            val e = ring.size
            while (idx < e) {
                c[idx] = ring[idx].height
                idx++
            }
        }
        return c
    }

    // ---- raw (Array<String>) -> structured ----

    fun parseSegments(data: Array<String>): List<TrackPoint> {
        val elapsed = ArrayList<TrackPoint>()
        for (s in data) {
            elapsed.add(TrackPoint.parseString(s))
        }
        return elapsed
    }

    fun toStringArray(data: List<TrackPoint>): Array<String> {
        val pairCount = ArrayList<String>()
        for (sample in data) {
            pairCount.add(sample.toString())
        }
        return pairCount.toTypedArray()
    }
}
