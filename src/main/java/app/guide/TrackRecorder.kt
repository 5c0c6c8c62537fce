/*
 * Builds a recorded track as a list of segments split wherever the spraying flag or the sub-level
 * changes, and passes the full list to a done callback after each change. The open segment grows
 * in extendTrack. When it is closed it is replaced by a new one and simplified on
 * Dispatchers.Default, and the result is kept in a history holding at most 99 segments after each
 * job. A busy flag blocks new splits and emissions while a job runs, and a generation counter lets
 * clear discard results of jobs started before it. resetTrack installs a head segment that is
 * emitted before the history.
 */
package app.guide

import app.data.GeoUtils
import app.data.GeoUtils.LatLng2
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import melnovo.PolygonSplitter

class TrackRecorder {

    /**
     * This is the last point given to addPoint; a ride passes it to extendTrack again before the
     * new point.
     */
    private var lastPoint: TrackPoint? = null
    private var currentSegment: TrackSegment? = null
    private var headSegment: TrackSegment? = null
    /**
     * Set from a split until its optimisation job ends; meanwhile splits are dropped and
     * emitSegments does nothing.
     */
    private var busy = false
    private val segments: MutableList<TrackSegment> = mutableListOf()
    private var segmentCounter = 1
    /**
     * clear increments this under the segments lock, and a job stores its result only if the value
     * it captured still matches.
     */
    private var generation = 0

    private class TrackPoint(val pointLat: Double, val pointLon: Double, val flag: Boolean) : LatLng2(pointLat, pointLon)

    class TrackSegment(val spraying: Boolean, val points: MutableList<LatLng2>, var id: Int)

    /**
     * Because this starts at -1, the first non-duplicate point added to an existing segment forces
     * a split whatever its sub-level.
     */
    private var lastLevel = -1

    /**
     * With closeOld, the new point also closes the old segment and the new one starts from it alone;
     * otherwise the new segment repeats the old last point, so consecutive segments share a joint.
     */
    private fun appendSegment(segment: TrackSegment, point: TrackPoint, closeOld: Boolean) {
        segmentCounter++
        val newPoint = LatLng2(point.pointLat, point.pointLon)
        currentSegment = if (closeOld) {
            segment.points.add(newPoint)
            TrackSegment(
                point.flag,
                mutableListOf(newPoint),
                segmentCounter
            )
        } else {
            TrackSegment(
                point.flag,
                mutableListOf(
                    segment.points.last(),
                    newPoint
                ),
                segmentCounter
            )
        }
    }

    fun addPoint(lat: Double, lon: Double, spraying: Boolean, sublev: Int, isRide: Boolean, done: (List<TrackSegment>) -> Unit) {
        if (isRide) {
            lastPoint?.let {
                extendTrack(it.pointLat, it.pointLon, it.flag, sublev, done)
            }
        }
        extendTrack(lat, lon, spraying, sublev, done)
        lastPoint = TrackPoint(lat, lon, spraying)
    }

    /**
     * Only the segment lists and generation change here; lastPoint, lastLevel, busy and
     * segmentCounter keep their values.
     */
    fun clear() {
        currentSegment = null
        headSegment = null
        synchronized(segments) {
            generation++
            segments.clear()
        }
    }

    fun resetTrack(pts: List<LatLng2>, level: Int, done: (List<TrackSegment>) -> Unit) {
        if (pts.isEmpty()) {
            lastPoint = null
            return
        }
        // If a job is already running, busy stays set and emitSegments below returns without
        // calling done; the job's own emission later includes the new head.
        val wasBusy = busy
        if (!wasBusy) busy = true
        val points = mutableListOf<LatLng2>()
        points.addAll(pts)
        headSegment = TrackSegment(true, points, 0)
        val l = points.last()
        // An odd level marks the replayed point as spraying.
        lastPoint = TrackPoint(l.lat, l.lon, level % 2 == 1)
        if (!wasBusy) busy = false
        emitSegments(done)
    }

    private fun emitSegments(done: (List<TrackSegment>) -> Unit) {
        if (busy) return
        // The order is head, then stored history, then a copy of the open segment, so the callback
        // never holds the list that extendTrack keeps appending to.
        val allSegments = mutableListOf<TrackSegment>()
        headSegment?.let { allSegments.add(it) }
        synchronized(segments) { allSegments.addAll(segments) }
        currentSegment?.let {
            val copyPts = mutableListOf<LatLng2>()
            copyPts.addAll(it.points)
            allSegments.add(TrackSegment(it.spraying, copyPts, it.id))
        }
        done(allSegments)
    }

    // Simplifies a finished segment in the background and keeps it in the segment history.
    private fun launchOptimize(segment: TrackSegment, done: (List<TrackSegment>) -> Unit) = generation.let { gen -> GlobalScope.launch(Dispatchers.Default) {
        val points = segment.points
        // The first point is kept out of simplification and restored at index 0, so the joint with
        // the previous segment stays exact; a one-point segment adds nothing to history.
        val startPoint = points[0]
        points.removeAt(0)
        if (points.isNotEmpty()) {
            val optimized = PolygonSplitter.simplifyElements(points, GeoUtils.Projection(), 0.3)
            val mutablePoints = optimized.toMutableList()
            mutablePoints.add(0, startPoint)
            val copy = TrackSegment(segment.spraying, mutablePoints, segment.id)
            synchronized(segments) {
                if (gen == generation) segments.add(copy)
            }
        }
        synchronized(segments) {
            // Once the history reaches 100 the oldest entry is removed, which also runs when
            // nothing was added.
            if (segments.size >= 100) {
                segments.removeAt(0)
            }
        }
        // busy must be cleared before emitting, because emitSegments returns early while it is
        // set.
        busy = false
        emitSegments(done)
    } }

    fun extendTrack(lat: Double, lon: Double, spraying: Boolean, sublev: Int, done: (List<TrackSegment>) -> Unit) {
        val current = currentSegment
        var scheduleUpdate = false
        if (current != null) {
            val seglast = current.points.last()
            // A point whose summed latitude and longitude difference from the last point is under
            // 0.000002 is dropped and the track is re-emitted unchanged; for example, 0.000001 +
            // 0.0000005 = 0.0000015.
            if (abs(lat - seglast.lat) + abs(lon - seglast.lon) < 0.000002) {
                emitSegments(done)
                return
            }
            val point = TrackPoint(lat, lon, spraying)
            var newSegment = false
            // Only a change from not spraying to spraying passes closeOld = true to appendSegment.
            if (!current.spraying && spraying) {
                newSegment = true
            } else if (current.spraying && !spraying) {
                newSegment = false
            }
            when {
                // A sub-level change takes priority over a spraying change. While busy, the point
                // is dropped without emitting and lastLevel is not updated, so the next point
                // tries the split again.
                sublev != lastLevel -> {
                    if (busy) return
                    busy = true
                    appendSegment(current, point, newSegment)
                    lastLevel = sublev
                    launchOptimize(current, done)
                }
                // A spraying change alone starts the new segment from the old last point plus the
                // new one, without adding the point to the closed segment.
                current.spraying != spraying -> {
                    if (busy) return
                    busy = true
                    segmentCounter++
                    val pt = LatLng2(point.pointLat, point.pointLon)
                    currentSegment = TrackSegment(
                        point.flag,
                        mutableListOf(current.points.last(), pt),
                        segmentCounter
                    )
                    launchOptimize(current, done)
                }
                else -> {
                    current.points.add(point)
                    scheduleUpdate = true
                }
            }
        } else {
            // This is the first point ever or the first after clear; it opens segment 1 with one
            // point, and segmentCounter is not reset.
            val copy = mutableListOf<LatLng2>()
            copy.add(LatLng2(lat, lon))
            currentSegment = TrackSegment(spraying, copy, 1)
            scheduleUpdate = true
        }
        if (scheduleUpdate) emitSegments(done)
    }
}
