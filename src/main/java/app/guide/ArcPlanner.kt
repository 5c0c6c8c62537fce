/*
 * Plans a back-and-forth coverage path in a local planar frame from geo points fed in by sequence
 * index, and publishes it as geo coordinates through LiveData. onPointInput runs a state machine:
 * an odd index sets the start point, the next index sets the end point, and a point two or three
 * indices later builds the path. That path is either rows parallel to the start-end base line or
 * rows clipped between lines through the start and end at angleStart and angleEnd. Later inputs
 * move one point of the list and regenerate everything after its pair. The shared points list and
 * lastIndex also let updateTrack snap live positions onto the current leg.
 */
package app.guide

import androidx.lifecycle.MutableLiveData
import app.data.GeoUtils
import app.data.LogFile
import app.geometry.Line
import app.geometry.Point2
import app.geometry.Segment
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class ArcPlanner {
    /**
     * Posts the whole path in geo coordinates, with the start and end first and then the generated
     * rows.
     */
    val resultLive = MutableLiveData<List<GeoUtils.LatLng2>>()
    val firstPointLive = MutableLiveData<GeoUtils.LatLng2>()
    val secondPointLive = MutableLiveData<GeoUtils.LatLng2>()
    /**
     * Preview ray from the start point along angleStart; the state-2 arc build posts null to it.
     */
    val secondaryLive = MutableLiveData<List<GeoUtils.LatLng2>>()
    /**
     * Preview ray from the end point along angleEnd; the state-2 arc build posts null to it.
     */
    val primaryLive = MutableLiveData<List<GeoUtils.LatLng2>>()
    private val converter = GeoUtils.Projection()
    /**
     * Sequence index of the current start point; input and track indices are mapped into points by
     * subtracting it.
     */
    private var lastIndex = 0
    /**
     * Index of the previous input; a smaller incoming index resets the planner before it is
     * handled.
     */
    private var sequence: Int = 0
    /**
     * Layout: [0] start, [1] end, then generated points in row order, two per row.
     */
    private val points = ArrayList<Point2>()
    /**
     * 0 waits for a start, 1 for an end, 2 for the point that builds the path, 3 edits the built
     * path.
     */
    private var state = 0
    private lateinit var startPoint: Point2
    private lateinit var endPoint: Point2
    /**
     * Holds the seg of the last edit, not an angle; it is compared with seg to skip repeated
     * inputs.
     */
    private var lastAngle = -1.0f
    /**
     * Radians in the local frame; values under 10 pass isSmallAngle and select clipped rows over
     * plain offset rows.
     */
    private var angleStart = -1000.0
    private var angleEnd = -1000.0

    /**
     * The side the rows grow toward comes from firstPoint relative to the base line; earlier
     * generated points are dropped.
     */
    private fun rebuildFromTangent(firstPoint: Point2, seg: Float) {
        val offsets = buildOffsetPoints(firstPoint, seg)
        points.clear()
        points.add(startPoint)
        points.add(endPoint)
        points.addAll(offsets)
        publishPoints()
    }

    private fun emitTrackPoint(
        lat: Double,
        lon: Double,
        index: Int,
        flag: Boolean,
        track: ((Double, Double, Boolean) -> Unit)
    ) {
        // Maps a sequence index to a point: with lastIndex 3, index 4 gives i = 2, the leg from
        // points[1] to points[2]; i must leave room for a previous point.
        val i = index - (lastIndex - 1)
        if (i <= points.size - 1 && i >= 1) {
            val point = converter.toLocalXY(lat, lon)
            val curr = points[i]
            val prev = points[i - 1]
            val segment = Segment(prev, curr)
            // A null projection or conversion drops the callback for this fix.
            val result = segment.closestPoint(point) ?: return
            val gp = converter.toGeoPoint(result) ?: return
            track(gp.lat, gp.lon, flag)
        }
    }

    /**
     * Rows are rebuilt only when isValidArc passes; otherwise the previous points stay published.
     */
    private fun rebuildIfValid(seg: Float) {
        if (isValidArc()) {
            val arc = buildArcPoints(seg, angleStart, angleEnd)
            points.clear()
            points.add(startPoint)
            points.add(endPoint)
            points.addAll(arc)
            publishPoints()
        }
    }

    private fun publishEndPreview() {
        // Far end of a 1000-unit ray from endPoint in direction angleEnd.
        val front = Point2(cos(angleEnd), sin(angleEnd)).scale(1000.0).add2(endPoint)
        val extraPoints = arrayOf(
            converter.toGeoPoint(endPoint),
            converter.toGeoPoint(front)
        )
        primaryLive.postValue(extraPoints.asList())
    }

    private fun computeMiddlePoint(
        prevPoint: GeoUtils.LatLng2,
        nextPoint: GeoUtils.LatLng2,
        subIndex: Int,
        index: Int,
        seg: Float
    ): GeoUtils.LatLng2 {
        // Places the third point of a pair: a step of seg along the pt1 to pt2 direction, turned a
        // right angle to the side chosen by subIndex, then applied at next.
        val prev = converter.toLocalPoint(prevPoint)
        val next = converter.toLocalPoint(nextPoint)
        val front = Point2.difference(next, prev).normalize().scale(seg.toDouble())
        // Indices divisible by 4 ask for the reversed heading.
        if (index % 4 == 0) {
            front.scale(-1.0)
        }
        val side = front.perpendicular(subIndex == 1).add2(next)
        return converter.toGeoPoint(side)
    }

    private fun isSmallAngle(angle: Double): Boolean {
        return angle < 10.0
    }

    /**
     * With both angles small, true only when the start and end directions give cross products with
     * the base of the same sign, so both lines leave on one side of it; if either angle is not
     * small it passes.
     */
    private fun isValidArc(): Boolean {
        if (isSmallAngle(angleStart) && isSmallAngle(angleEnd)) {
            val front = Point2(cos(angleStart), sin(angleStart))
            val back = Point2(cos(angleEnd), sin(angleEnd))
            val base = Point2.difference(endPoint, startPoint)
            return front.cross(base) * back.cross(base) > 0.0
        }
        return true
    }

    /**
     * Steps a line parallel to the base away from it by seg per row, on the side angleEnd points
     * to, and cuts it with the line through startPoint at angleStart and the line through endPoint
     * at angleEnd.
     */
    private fun buildArcPoints(seg: Float, angleStart: Double, angleEnd: Double): List<Point2> {
        val result = ArrayList<Point2>()
        val base = Point2.difference(endPoint, startPoint)
        val dx2 = cos(angleEnd)
        val dy2 = sin(angleEnd)
        val startPoint = startPoint
        val endPoint = endPoint
        val base2 = base.perpendicular(base.cross(Point2(dx2, dy2)) > 0.0).normalize().scale(seg.toDouble())
        var lastDis = startPoint.distance(endPoint)
        val baseLine = Line(startPoint, endPoint)
        val startLine = Line(angleStart, startPoint)
        val endLine = Line(angleEnd, endPoint)
        for (i in 1..200) {
            val offLine = baseLine.parallelThrough(
                Point2(
                    startPoint.x + base2.x * i,
                    startPoint.y + base2.y * i
                )
            )
            val p1 = offLine.intersect(startLine)
            val p2 = offLine.intersect(endLine)
            // Swapping the order each row makes the path turn at alternating ends.
            if (i % 2 == 0) {
                result.add(p1)
                result.add(p2)
            } else {
                result.add(p2)
                result.add(p1)
            }
            val dis = p1.distance(p2)
            // Stops once a row is no longer than half the one before: previous 100 and current 40
            // give 80 - 100 < 0. That last row is kept, and at most 200 rows are made.
            val offset = dis * 2 - lastDis
            if (offset <= 0.0) {
                break
            }
            lastDis = dis
        }
        return result
    }

    private fun updatePointPair(
        targetPoint: Point2,
        seg: Float,
        replaceIndex: Int
    ) {
        // Rounds down to the even index of the pair holding replaceIndex: 5 gives 4, so points 4
        // and 5 form the pair.
        val pairIndex = replaceIndex / 2 * 2
        val start = points[pairIndex]
        val end = points[pairIndex + 1]
        // The moved point is projected onto its pair's own line, so it only slides along that row.
        val projected = Line(start, end).projectPoint(targetPoint)
        points[replaceIndex] = projected
        startPoint = points[pairIndex]
        endPoint = points[pairIndex + 1]
        // Needs a point after the pair to choose the side; everything after the pair is replaced
        // by freshly built rows.
        val newPoints = buildOffsetPoints(points[pairIndex + 2], seg)
        val prefix = ArrayList<Point2>()
        for (i in 0..pairIndex + 1) {
            prefix.add(points[i])
        }
        points.clear()
        points.addAll(prefix)
        points.addAll(newPoints)
        // When the first point of a later pair moves, the last point of the previous pair is
        // snapped onto the previous row using the same target.
        if (replaceIndex % 2 == 0 && replaceIndex > 1) {
            val snapLine = Line(points[replaceIndex - 2], points[replaceIndex - 1])
            points[replaceIndex - 1] = snapLine.projectPoint(targetPoint)
        }
        publishPoints()
    }

    private fun updateArcSegment(
        targetPoint: Point2,
        seg: Float,
        replaceIndex: Int
    ) {
        val pairIndex = replaceIndex / 2 * 2
        val start = points[pairIndex]
        val end = points[pairIndex + 1]
        val projected = Line(start, end).projectPoint(targetPoint)
        points[replaceIndex] = projected
        startPoint = points[pairIndex]
        endPoint = points[pairIndex + 1]
        // pairIndex is even, so this holds for pairs starting at 2, 6, 10 and so on, which are
        // built with the two angles swapped.
        val reverse = pairIndex % 4 != 0 && pairIndex % 4 != 3
        val aPair = if (reverse) {
            angleEnd to angleStart
        } else {
            angleStart to angleEnd
        }
        val newPoints = buildArcPoints(seg, aPair.first, aPair.second)
        val prefix = ArrayList<Point2>()
        for (i in 0..pairIndex + 1) {
            prefix.add(points[i])
        }
        points.clear()
        points.addAll(prefix)
        points.addAll(newPoints)
        publishPoints()
    }

    private fun publishPoints() {
        val out = ArrayList<GeoUtils.LatLng2>()
        // Converts every local point in order into out before posting.
        converter.toGeoList(points, out)
        resultLive.postValue(out)
    }

    /**
     * Builds 200 rows parallel to the base on the side of tangentPoint; row i is the base shifted
     * i normals, and the ends swap each row, so points run end+n, start+n, start+2n, end+2n and so
     * on.
     */
    private fun buildOffsetPoints(tangentPoint: Point2, seg: Float): List<Point2> {
        val base = Point2.difference(endPoint, startPoint)
        val vec2 = Point2.difference(tangentPoint, endPoint)
        // The sign of the cross product picks which of the two perpendiculars faces tangentPoint.
        val normal = if (base.cross(vec2) < 0.0) {
            Point2(base.y, -base.x)
        } else {
            Point2(-base.y, base.x)
        }
        normal.normalize().scale(seg.toDouble())
        val result = ArrayList<Point2>()
        var swap = startPoint
        var tempEnd = endPoint
        // 每一步两端交替，形成往返路线
        for (i in 1..200) {
            val nextStart = Point2(swap.x + normal.x * i, swap.y + normal.y * i)
            val previous = tempEnd
            result.add(Point2(tempEnd.x + normal.x * i, tempEnd.y + normal.y * i))
            result.add(nextStart)
            tempEnd = swap
            swap = previous
        }
        return result
    }

    private fun publishStartPreview() {
        val front = Point2(
            cos(angleStart), sin(
                angleStart
            )
        ).scale(1000.0).add2(startPoint)
        val previewPoints = arrayOf(
            converter.toGeoPoint(startPoint),
            converter.toGeoPoint(front)
        )
        secondaryLive.postValue(previewPoints.asList())
    }

    /**
     * Before a base line exists, every angle passes. Otherwise the base becomes a heading of 90
     * minus its angle in degrees, folded into 0..180, and a negative input is shifted by 180.
     * Angles within 10 degrees of parallel are refused: heading 90 and input 95 give diff 5 and
     * false.
     */
    fun isAngleAllowed(angle: Double): Boolean {
        if (state <= 1) {
            return true
        }
        val base = Point2.difference(endPoint, startPoint)
        val reference = 90 - Math.toDegrees(base.angle())
        val temp: Double
        temp = if (reference > 180) {
            reference - 180
        } else if (reference < 0) {
            reference + 180
        } else {
            reference
        }
        val adjusted = if (angle < 0) {
            angle + 180
        } else {
            angle
        }
        val diff = abs(adjusted - temp)
        return !(diff <= 10.0 || diff >= 170.0)
    }

    /**
     * Requires a path started past state 1 and a last track index that still maps inside points.
     */
    fun isReady(): Boolean {
        return points.isNotEmpty() &&
            lastTrackIndex - (lastIndex - 1) <= points.size - 1 &&
            state >= 2
    }

    /**
     * Projects br onto the segment pt1 to pt2; br comes back unchanged when the foot lies within 1
     * unit of pt2 (orient 0) or of pt1 (any other orient).
     */
    fun computeCrossPoint(
        pt1: GeoUtils.LatLng2,
        pt2: GeoUtils.LatLng2,
        br: GeoUtils.LatLng2,
        orient: Int
    ): GeoUtils.LatLng2 {
        val start = converter.toLocalPoint(pt1)
        val end = converter.toLocalPoint(pt2)
        val base = Point2.difference(end, start).normalize()
        val segment = Segment(start, end)
        val cur = converter.toLocalPoint(br)
        var foot = segment.projectPoint(cur)
        // 垂足计算失败时记录日志
        if (foot == null) {
            LogFile.write("jdoe: $foot, $br, $segment")
        }
        // 限制垂直点不超出线段
        if (foot == null || !segment.isOutsideSpan(foot)) {
            // A missing foot, or one for which isOutsideSpan is false, is replaced by the nearer
            // endpoint.
            foot = if (cur.distance(start) > cur.distance(end)) {
                end
            } else {
                start
            }
        }
        val delta = if (orient == 0) {
            foot.distance(end)
        } else {
            foot.distance(start)
        }
        if (orient == 0) {
            if (delta < 1) {
                return br
            }
            foot.add2(base)
        } else {
            if (delta < 1) {
                return br
            }
            foot.subtract(base)
        }
        return converter.toGeoPoint(foot)
    }

    /**
     * Degrees become radians as 90 minus the value, so 0 gives π/2 and 90 gives 0. idx is rounded
     * down to even, so pt1, pt2 and the generated middle point feed indices idx-1, idx and idx+1.
     */
    fun updateAroundPoints(pt1: GeoUtils.LatLng2, lastAngle: Float, pt2: GeoUtils.LatLng2, currAngle: Float, index: Int, subIndex: Int, seg: Float) {
        var idx = index
        if (idx % 2 == 1) {
            idx -= 1
        }
        val lastPAngle = Math.toRadians(90.0 - lastAngle)
        val currPAngle = Math.toRadians(90.0 - currAngle)
        onPointInput(pt1, idx - 1, seg, lastPAngle, currPAngle);
        onPointInput(pt2, idx, seg, lastPAngle, currPAngle);
        val mp = computeMiddlePoint(
            pt1, pt2,
            subIndex, index, seg
        )
        onPointInput(mp, idx + 1, seg, lastPAngle, currPAngle)
    }


    /**
     * Clears the path and returns to state 0; sequence, currentIndex and the preview rays are left
     * as they are.
     */
    fun reset() {
        firstPointLive.postValue(null)
        secondPointLive.postValue(null)
        resultLive.postValue(null)
        points.clear()
        state = 0
        angleStart = -1000.0
        angleEnd = -1000.0
        lastTrackIndex = -1
        lastIndex = 0
    }

    fun onPointInput(
        pt: GeoUtils.LatLng2,
        seqIndex: Int,
        seg: Float,
        aStart: Double,
        aEnd: Double
    ) {
        // The input is handled after the reset, in the fresh state.
        if (seqIndex < sequence) {
            reset()
        }
        sequence = seqIndex
        // Indices 0 and 1 mod 4 take aStart, while 2 and 3 take aEnd.
        val isStart = seqIndex % 4 == 0 || seqIndex % 4 == 1
        val angle = if (isStart) {
            aStart
        } else {
            aEnd
        }
        currentIndex = seqIndex
        when (state) {
            0 -> {
                // Only odd indices can open a pair.
                if (seqIndex % 2 == 1) {
                    firstPointLive.postValue(pt)
                    startPoint = converter.toLocalPoint(pt)
                    lastIndex = seqIndex
                    angleStart = angle
                    if (isSmallAngle(angle)) {
                        publishStartPreview()
                    }
                    state = 1
                }
            }

            1 -> {
                // The index right after the start completes the base line.
                if (seqIndex == lastIndex + 1) {
                    secondPointLive.postValue(pt)
                    endPoint = converter.toLocalPoint(pt)
                    angleEnd = angle
                    state = 2
                } else if (seqIndex % 2 == 1) {
                    firstPointLive.postValue(pt)
                    startPoint = converter.toLocalPoint(pt)
                    lastIndex = seqIndex
                    if (isSmallAngle(angle)) {
                        angleStart = angle
                        publishStartPreview()
                    }
                } else if (seqIndex == lastIndex) {
                    return
                } else {
                    // Any other index drops the start and waits again.
                    state = 0
                }
            }

            2 -> {
                // A repeat of the end index only refreshes its angle and preview.
                if (seqIndex == lastIndex + 1) {
                    angleEnd = angle
                    if (isSmallAngle(angle)) {
                        publishEndPreview()
                    }
                } else if (seqIndex == lastIndex + 2 || seqIndex == lastIndex + 3) {
                    val endP = converter.toLocalPoint(pt)
                    state = 3
                    // For indices 0 and 1 mod 4 the two angles are stored swapped.
                    if (isStart) {
                        angleEnd = aStart
                        angleStart = aEnd
                    } else {
                        angleEnd = aEnd
                        angleStart = aStart
                    }
                    if (isSmallAngle(angleStart) || isSmallAngle(angleEnd)) {
                        rebuildIfValid(seg)
                        secondaryLive.postValue(null)
                        primaryLive.postValue(null)
                    } else {
                        rebuildFromTangent(endP, seg)
                    }
                } else if (seqIndex % 2 == 1) {
                    firstPointLive.postValue(pt)
                    startPoint = converter.toLocalPoint(pt)
                    lastIndex = seqIndex
                    angleStart = angle
                    if (isSmallAngle(angle)) {
                        publishStartPreview()
                    }
                    state = 1
                } else if (seqIndex == lastIndex + 1) {
                    return
                } else {
                    state = 0
                }
            }

            else -> {
                val p = converter.toLocalPoint(pt)
                // The offset from the start index selects the point to move; beyond the list the
                // input is ignored.
                val index = seqIndex - lastIndex
                if (index >= points.size) {
                    return
                }
                val dis = p.distance(points[index])
                val fPair = if (lastIndex % 4 == 0 || lastIndex % 4 == 1) {
                    aStart to aEnd
                } else {
                    aEnd to aStart
                }
                val (angle1, angle2) = fPair
                val equal = lastAngle == seg
                // Skips the edit when seg matches the last edit, the point moved under 2 units and
                // both angles match within 0.01.
                if (equal && dis < 2 && abs(angleStart - angle1) < 0.01 && abs(angleEnd - angle2) < 0.01) {
                    return
                }
                // Offsets 0 and 3 mod 4 overwrite angleStart, while 1 and 2 overwrite angleEnd.
                val isStart = index % 4 == 0 || index % 4 == 3
                if (isStart) {
                    angleStart = angle
                } else {
                    angleEnd = angle
                }
                if (isSmallAngle(angleStart) || isSmallAngle(angleEnd)) {
                    updateArcSegment(p, seg, index)
                } else {
                    updatePointPair(p, seg, index)
                }
                lastAngle = seg
            }
        }
    }

    fun resetIfDone() {
        // State 3 is entered only by the step that builds the path, so this clears only after a
        // build.
        if (state == 3) {
            state = 0
            reset()
        }
    }

    private var lastTrackIndex = -1
    fun updateTrack(
        lat: Double,
        lon: Double,
        index: Int,
        flag: Boolean,
        track: ((Double, Double, Boolean) -> Unit)
    ) {
        // Nothing is emitted until isReady holds.
        if (!isReady()) {
            return
        }
        // While the index stays the same, each fix is projected onto the current leg.
        if (index == lastTrackIndex) {
            emitTrackPoint(lat, lon, index, flag, track)
        } else {
            // On a new index, the stored vertex of the previous index is emitted once instead of a
            // projection.
            if (lastTrackIndex != -1) {
                // The converter is primed with this fix before its first use.
                if (converter.isUnset()) {
                    converter.toLocalXY(lat, lon)
                }
                val p = points.getOrNull(lastTrackIndex - (lastIndex - 1))
                p?.let {
                    val gp = converter.toGeoPoint(it)
                    track(gp.lat, gp.lon, flag)
                }
            } else {
                emitTrackPoint(lat, lon, index, flag, track)
            }
            lastTrackIndex = index
        }
    }

    /**
     * Index of the latest input to onPointInput; reset does not change it.
     */
    var currentIndex = -1
        private set

}
