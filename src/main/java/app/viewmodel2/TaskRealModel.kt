/*
 * Tracks a flight's progress along a route of geo points. init projects the track into local
 * planar vectors, records per-segment lengths and estimates a time. fly projects a position onto
 * one route segment, keeps a clamped ratio and reports coordinates through a callback. The
 * position and an optional BkInfo are serialized into a comma string, which applyInfo and
 * createSortie feed back into rebuildPoints to rebuild the flown prefix. init must run first,
 * because it sets points and the lateinit converter that the other paths depend on.
 */
package app.viewmodel2

import com.ixdenix.ags.model.Sortie
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.geometry.Point2
import app.geometry.Segment
import app.gps.TrackPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.protocol.BkInfo

class TaskRealModel {

    /**
     * Written only by init, from the spray width and the total length of spraying segments.
     */
    var estimatedTime = 0f
        private set

    val anchor: BkInfo?
        get() = bkInfo
    /**
     * Set by init and cleared by clearVectors; while it is null, applyInfo, recalculate and fly do
     * nothing, and isIndexValid returns false.
     */
    private var points: List<LatLng2>? = null
    private lateinit var converter: Projection
    private var bkInfo: BkInfo? = null
    private var segmentIndex = 0
    private var reversed = false
    private var startTime = 0L
    private var pointIndex = 0
    private var progress = 0f
    private var sprayWidth = 0f
    /**
     * Set before fly launches its coroutine and cleared when that coroutine ends; while set, fly
     * returns at once and isIndexValid is false.
     */
    private var busy = false
    private val vectors = mutableListOf<Point2>()
    private val segmentLengths = mutableListOf<Double>()
    private val resultPoints = mutableListOf<LatLng2>()
    /**
     * Last index fly switched to; rebuildPoints resets it to -1.
     */
    private var pendingIndex = -1
    /**
     * -1 means no segment is focused yet, which changes what fly reports on its next index change.
     */
    private var focusIndex = -1
    /**
     * Fraction along the current segment, kept in [0, 1] by fly.
     */
    private var ratio = 0.0
    private lateinit var breakPt: LatLng2

    var isRouteReady = false
        private set

    // Builds the flown part of the route: all points up to the break point, then the break point itself
    private fun rebuildPoints(input: List<LatLng2>, anchorPointIndex: Int, anchorRatio: Double) {
        // Indexes past the last point leave all state untouched; an empty input always returns
        // here, since size - 1 is -1.
        if (anchorPointIndex > input.size - 1) return
        resultPoints.clear()
        pendingIndex = -1

        // Zero or a negative index means nothing is flown yet, so resultPoints stays empty.
        if (anchorPointIndex <= 0) {
            pointIndex = 0
            segmentIndex = 0
            progress = 0f
            breakPt = input[pointIndex]
        } else {
            // For example, index 3 with ratio 0.25 gives segmentIndex 2 and a point a quarter of
            // the way from input[2] to input[3], interpolated in lat/lon.
            segmentIndex = anchorPointIndex - 1
            progress = anchorRatio.toFloat()
            pointIndex = anchorPointIndex
            val a = input[segmentIndex]
            val b = input[pointIndex]
            breakPt = LatLng2(
                anchorRatio * (b.lat - a.lat) + a.lat,
                anchorRatio * (b.lon - a.lon) + a.lon
            )
            // The interpolated point is snapped in local planar coordinates; if closestPoint gives
            // null, the method returns with resultPoints empty but the indexes already updated.
            val p = converter.toLocalPoint(breakPt)
            val s = Segment(converter.toLocalPoint(a), converter.toLocalPoint(b))
            val closest = s.closestPoint(p) ?: return
            converter.toGeoPoint(closest).let {
                breakPt.lat = it.lat
                breakPt.lon = it.lon
            }
            // Segment index 2 adds points 0, 1 and 2, then the break point, then the BkInfo
            // location if there is one.
            for (i in 0..segmentIndex) {
                resultPoints.add(input[i])
            }
            resultPoints.add(breakPt)
            bkInfo?.let { resultPoints.add(LatLng2(it.latitude, it.longitude)) }
        }
    }

    // Snaps the break point onto the current route segment before publishing it
    private fun updateAnchor() {
        val anchorAlias = bkInfo
        if (anchorAlias != null) {
            // Snapping runs only when pointIndex is neither 0 nor the last index; otherwise the
            // BkInfo is posted unchanged.
            if (pointIndex > 0) {
                points?.let { pointsAlias ->
                    if (pointsAlias.isNotEmpty() && pointIndex < pointsAlias.size - 1) {
                        val convert = anchorAlias.let {
                            converter.toLocalPoint(LatLng2(it.latitude, it.longitude))
                        }
                        val a = pointsAlias[pointIndex - 1]
                        val b = pointsAlias[pointIndex]
                        val seg = Segment(converter.toLocalPoint(a), converter.toLocalPoint(b))
                        val closest = seg.closestPoint(convert) ?: return
                        val closestGeo = converter.toGeoPoint(closest)
                        // Mutates the shared BkInfo, so anchor also returns the snapped
                        // coordinates.
                        anchorAlias.latitude = closestGeo.lat
                        anchorAlias.longitude = closestGeo.lon
                    }
                }
            }
        }
        // Posts even when the value is null, which is how parseAnchor publishes a cleared anchor.
        DroneModel.breakPointLiveData.postValue(anchorAlias)
    }

    private fun setAnchor(value: BkInfo) {
        bkInfo = value
        updateAnchor()
    }

    // Format: segmentIndex,progress,pointIndex,ratio[,breakPoint]
    private fun serialize(): String {
        // For example "2,0.25,3,0.25", followed by the BkInfo in its string form when one is set.
        var result = "$segmentIndex,$progress,$pointIndex,$ratio"
        bkInfo?.let { result += ",$it" }
        return result
    }

    fun clearVectors() {
        vectors.clear()
        segmentLengths.clear()
        points = null
    }

    /**
     * Unlike parseAnchor, this clears the anchor without posting.
     */
    fun clearAnchor() {
        bkInfo = null
    }

    /**
     * Leaves points, bkInfo and resultPoints as they are.
     */
    fun reset() {
        isRouteReady = false
        segmentIndex = 0
        progress = 0f
        pointIndex = 0
        ratio = 0.0
    }

    fun applyInfo(info: String, block: (List<LatLng2>, Int) -> Unit) {
        points?.let { pathInput ->
            parseAnchor(info)
            // Fields 2 and 3 hold pointIndex and ratio; malformed numbers throw
            // NumberFormatException.
            val anchor = info.split(",")
            if (anchor.size >= 4) {
                val pointIndex = anchor[2].toInt()
                val ratio = anchor[3].toDouble()
                rebuildPoints(pathInput, pointIndex, ratio)
            } else {
                rebuildPoints(pathInput, 0, 0.0)
            }
            // The local pointIndex is out of scope here, so the callback gets the field that
            // rebuildPoints set.
            block(resultPoints.toMutableList(), pointIndex)
        }
    }

    /**
     * Marks the route complete: it drops the break point, moves to the last index and replaces the
     * last result point with the route's final point.
     */
    fun recalculate() {
        points?.let {
            bkInfo?.let {
                bkInfo = null
            }
            isRouteReady = true
            pointIndex = it.lastIndex
            if (resultPoints.isNotEmpty()) {
                resultPoints[resultPoints.lastIndex] = it.last()
            }
        }
    }

    fun init(startTime: Long, track: List<TrackPoint>, sprayWidth: Float) {
        segmentIndex = 0
        progress = 0f
        pointIndex = 0
        focusIndex = -1
        segmentLengths.clear()
        converter = Projection()
        // Point i's spraying flag decides whether segment i counts as spraying.
        track.apply { this@TaskRealModel.points = this }
        this@TaskRealModel.startTime = startTime
        resultPoints.clear()
        converter.toLocalList(track, vectors)
        var sum = 0.0
        // Negative lengths mark segments that are not spraying
        (0 until track.lastIndex).forEach {
            val length = vectors[it].distance(vectors[it + 1])
            segmentLengths.add(if (track[it].spraying) length else -length)
            if (track[it].spraying) {
                sum += length
            }
        }
        this@TaskRealModel.sprayWidth = sprayWidth
        // e.g. sprayWidth 2 and 1000 of spraying length give about 3.0.
        estimatedTime = (sprayWidth * sum / 666.667).toFloat()
    }

    fun parseAnchor(info: String) {
        val addition = info.split(":")

        // Only a string with exactly one ':', whose first part ends in "BK", sets an anchor;
        // anything else clears it.
        if (addition.size == 2 && addition[0].endsWith("BK")) {
            setAnchor(BkInfo.parse(addition[1]))
        } else {
            bkInfo = null
            updateAnchor()
        }
    }

    fun isIndexValid(index: Int): Boolean {
        // Index must lie in 1..size-1, because fly uses index - 1 and index as the segment ends.
        return points != null && !busy && index > 0 && index < points!!.size
    }

    fun createSortie(
        droneCode: String,
        crop: Int,
        track: MutableList<String>,
        sortie: Int,
        workArea: Float,
        odometer: Int,
        drug: Float,
        area: Double,
        height: Int,
        blockId: Long?,
    ): Sortie {
        // The route-complete flag is encoded as 100 or 0.
        val isReady = if (isRouteReady) 100 else 0
        val result = Sortie(
            droneCode,
            sortie,
            sprayWidth,
            height,
            drug,
            workArea,
            track,
            startTime,
            blockId,
            isReady,
            odometer,
            area,
            crop.toString()
        )
        result.setAdditional(serialize())
        // Rebuilds resultPoints from the position that was just serialized.
        points?.let { rebuildPoints(it, pointIndex, ratio) }
        return result
    }

    fun fly(
        x: Double,
        y: Double,
        distFocusIndex: Int,
        distReversed: Boolean,
        track: (Double, Double, Boolean) -> Unit
    ) {
        if (busy) return
        points?.let { pathAlias ->
            if (distFocusIndex > 0 && distFocusIndex < pathAlias.size) {
                busy = true
                // All state writes happen in this coroutine on the main dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    if (distFocusIndex != pendingIndex) {
                        pointIndex = distFocusIndex
                        pendingIndex = pointIndex
                    }
                    // A separate Projection from converter, created for each call.
                    val projection = Projection()
                    val numPoints = listOf(distFocusIndex - 1, distFocusIndex)
                        .map { pathAlias[it] }
                        .map { projection.toLocalPoint(it) }
                    val closest =
                        numPoints.let { Segment(it[0], it[1]).closestPoint(projection.toLocalXY(x, y)) }
                    if (closest != null) {
                        projection.toGeoPoint(closest).let {
                            // Position of the projected point along the segment, clamped to [0, 1]
                            val length = numPoints[0].distance(numPoints[1])
                            // The projection parameter of closest along a→b, for example a=(0,0),
                            // b=(10,0), closest=(4,0) gives 40/100 = 0.4.
                            ratio = Point2.difference(closest, numPoints[0]).dot(
                                Point2.difference(numPoints[1], numPoints[0])
                            ) / (length * length)
                            if (ratio > 1.0) {
                                ratio = 1.0
                            } else if (ratio < 0.0) {
                                ratio = 0.0
                            }
                            // On the first call for a new index, the previously focused point is
                            // reported with its old direction; if nothing was focused yet, the
                            // projected point is reported instead.
                            if (distFocusIndex != focusIndex) {
                                if (focusIndex == -1) {
                                    track.invoke(it.lat, it.lon, distReversed)
                                } else {
                                    pathAlias[focusIndex].let {
                                        track.invoke(
                                            it.lat, it.lon, reversed
                                        )
                                    }
                                }
                                focusIndex = distFocusIndex
                                reversed = distReversed
                            } else {
                                track.invoke(it.lat, it.lon, distReversed)
                            }
                        }
                    }
                    busy = false
                }
            }
        }
    }

    fun moveAnchor(bp: BkInfo) {
        bkInfo = bp
        focusIndex = -1
        // The same string is stored through DroneModel and then fed back through applyInfo, with
        // an empty callback, to rebuild resultPoints.
        val workComment = serialize()
        DroneModel.setWorkComment(workComment)
        applyInfo(workComment) { _: List<LatLng2>, _: Int -> }
    }

    /**
     * Publishes the anchor as given, without the snapping that setAnchor applies.
     */
    fun applyAnchor(bp: BkInfo) {
        bkInfo = bp
        DroneModel.breakPointLiveData.postValue(bkInfo)
    }
}
