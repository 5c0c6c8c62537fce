/*
 * Plans vehicle work routes over a boundary polygon that may contain obstacle rings, and publishes
 * the results to the UI through LiveData. setBlock projects the geographic boundary and obstacles
 * into local planar rings. replan then picks a planner by routeMode. A planner rotates the rings
 * so the rows run level, moves each boundary edge inward by its entry in distances and subtracts
 * the obstacles (trimShell), and sweeps horizontal scan lines to build rows of segments
 * (buildEdgeSegments). It rotates the rows back and chains them into one route by greedy
 * nearest-endpoint search, using obstacle-avoiding detours between rows. The route can then be cut
 * into pieces by targetLength. The planners share mutable state: edges, trimmedShell, checkedShell
 * and planningBusy. setBlock and distances must be set before planning. Planning runs on
 * Dispatchers.Default and posts its results with postValue.
 */
package app.guide

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.LatLngAlt
import app.data.GeoUtils.Projection
import app.data.PointSimplifier
import app.geometry.Line
import app.geometry.Point2
import app.geometry.Polygon2
import app.geometry.Segment
import app.gps.TrackPoint
import app.viewmodel.runJob
import app.viewmodel.runJobWithFailure
import kotlinx.coroutines.Dispatchers
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon
import melnovo.PolygonSplitter
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class RouteModel(app: Application) : AndroidViewModel(app) {
    /**
     * The trimmed outer ring in local coordinates. Each planner rewrites it, and snapToShell,
     * edgeDetour and computeShortestSegments read it, so routeBetween only works after some
     * planner has run.
     */
    private lateinit var trimmedShell: List<Point2>
    /**
     * Geographic point the route should start from on a replan; several entry points overwrite it,
     * and resetState clears it.
     */
    var selectedPoint: LatLng2? = null
    /**
     * Index of the boundary edge the rows run parallel to; startEdgeIndex mirrors it when setBlock
     * reversed the boundary.
     */
    var startEdge = 0
    /**
     * trimmedShell passed through PointSimplifier.offsetPolygon with 0.01, used in the
     * ring-intersection test and in splitRing when routing between two points.
     */
    private lateinit var checkedShell: List<Point2>
    /**
     * Route heading in whole degrees from the +x axis, obtained with atan2 from the selected edge;
     * the forced planners in modes 0 and 4 instead read it as the row angle.
     */
    var headingDegrees = 0
    var lastNaviPoint: LatLngAlt? = null
    /**
     * Selects the planner in replan, sortNaviPointByMode, sortNaviByBreak and selectRouteLine;
     * values 0 to 4 are handled, though not every method handles every value.
     */
    var routeMode = 0

    /**
     * Per-edge inward offsets in boundary order; lateinit, so replan and makeNaviPts throw if it
     * was never assigned.
     */
    lateinit var distances: List<Float>
    /**
     * Maximum summed work length of one route piece; 0 turns splitting off in
     * filterRoutesByDistance.
     */
    var targetLength: Int = 0

    /**
     * Set by replan, and cleared by publishRoutes or sampleLinesToPoints; while it is true,
     * further replan calls return at once.
     */
    private var planningBusy = false

    var routeClosed = false

    var routeOption = 2

    // The route's check value (a CRC of its track), sent with the route parameters and compared
    // with the one the drone reports before work starts; -1 until the work screen computes it.
    private var naviId = -1

    fun getNaviId(): Int = naviId

    fun setNaviId(id: Int) {
        naviId = id
    }

    companion object {
        /**
         * Sentinel stored in selectedIndex and naviIndex when nothing is chosen.
         */
        private const val NO_POINT_SELECTED = -1
    }

    var selectedIndex: Int = NO_POINT_SELECTED
    var naviIndex: Int = NO_POINT_SELECTED

    var blockEdges: List<LatLngAlt> = emptyList()

    /**
     * Mirrors blockList; updateBlockList and resetState keep the two in step.
     */
    val lineGroups = mutableListOf<List<LatLngAlt>>()

    var blockList: List<List<LatLngAlt>> = emptyList()
        private set

    /**
     * JTS factory used to build polygons for the obstacle union and the boundary difference.
     */
    private val geometryFactory = GeometryFactory()
    /**
     * Converts between geographic and local planar coordinates; setBlock clears its origin before
     * converting a new block, so local coordinates from an earlier block are not comparable.
     */
    private val coordConverter = Projection()
    /**
     * Index 0 holds the boundary, turned clockwise by convertLatLngList; entries from 1 on are the
     * grown and merged obstacle rings.
     */
    private val shellRings = ArrayList<List<Point2>>()
    /**
     * shrunkRings[k] is shellRings[k + 1] offset by -0.01, so its index is one lower than the
     * shell ring it was made from.
     */
    private val shrunkRings = ArrayList<List<Point2>>()

    val workArea = MutableLiveData<Double>()
    /**
     * The published route. selectRouteLine reads its current value to find the rows already flown.
     */
    val routeResult = MutableLiveData<List<TrackPoint>>()

    /**
     * 轮廓点经纬度列表
     */
    val routePoints = MutableLiveData<List<List<LatLng2>>>()
    /**
     * The two geographic end vertices of the selected boundary edge, or an empty list when the
     * index is out of range.
     */
    val naviPoints = MutableLiveData<List<LatLng2>>()

    /**
     * 车头方向
     */
    val headingLive = MutableLiveData(0)

    /**
     * 线路有效性
     */
    val routeValid = MutableLiveData<Boolean>()

    /**
     * 采样后的点列表
     */
    val routePixels = MutableLiveData<List<LatLng2>>()
    /**
     * Number of points in routePixels, posted alongside it, or null when replan clears them.
     */
    val pixelCount = MutableLiveData<Int>()

    /**
     * 每条线的间距，默认3.5
     */
    var lineSpacing: Float = 3.5f
    /**
     * Used twice: times sampleStep it gives the sampling step, and times distanceScale it gives
     * the mode 3 row spacing. resetState sets it to 10 rather than this initial 5.
     */
    var turnRadius = 5.0f
    /**
     * Distance by which setBlock grows each obstacle ring before merging.
     */
    var barrierSafeDist = 2.0f
    private var edgeWidth: Int = 1
    /**
     * Set only when the boundary is converted: false when its vertex order had to be reversed,
     * which makes replan reverse distances and startEdgeIndex mirror the edge index.
     */
    private var clockwise: Boolean = true

    /**
     * Multiplied by turnRadius to give the spacing between sampled points, e.g. 1.732 * 10 =
     * 17.32.
     */
    val sampleStep = 1.732

    /**
     * Multiplied by turnRadius to give the mode 3 row spacing and the lane width used in
     * buildPolygonRoute, e.g. 1.5 * 10 = 15.
     */
    val distanceScale = 1.5

    /**
     * Boundary vertex at which zigzagRoute starts; -1 is treated as 0, and planNaviTree keeps the
     * last chosen value when no point is given.
     */
    private var selectedPath: Int = -1
    /**
     * Passed to zigzagRoute as its reverse flag, which picks which way round the boundary the
     * first index walks.
     */
    private var avoidEnabled: Boolean = true

    /**
     * Current plan as groups of segments: one group per scan row, or one per boundary edge.
     * applyEdgeChoice, rotateEdgesToClosest, removeLinesFromEdges and moveEdgePoint change it in
     * place.
     */
    private var edges: MutableList<MutableList<RouteSegment>> = mutableListOf()
    /**
     * Geographic copies of every point produced by sampleSegment; nothing in this class reads or
     * clears the list.
     */
    private val pixelPoints = mutableListOf<LatLng2>()


    /**
     * Returns the y of the first scan row in the rotated frame: vertex i's y moved by d1 plus half
     * of d2, up or down by the sign of the edge's perpendicular. E.g. y 10, d1 1, d2 3.5 gives
     * 12.75, or 7.25 when the perpendicular's y is negative.
     */
    private fun edgeOffset(list: List<Point2>, i: Int, d1: Double, d2: Double): Double {
        val p1 = list[i]
        val p2 = list[if (i == list.size - 1) 0 else i + 1]
        val perpendicular = Point2.difference(p2, p1).perpendicular(false)
        val edgeOffset = list[i].y
        val offset = d1 + halve(d2)

        return if (perpendicular.y < 0.0)
            edgeOffset - offset
        else
            edgeOffset + offset
    }


    /**
     * 提取路线长度大于0的点，方便绘制
     */
    private fun collectRouteRange(
        list: List<EdgePoint>, lengths: List<Double>,
        from: Int, to: Int
    ): List<TrackPoint> {
        // lengths[k] is the step from point k to k + 1, so step index end matches points end and
        // end + 1. E.g. from 0, to 5, lengths [4, 0, 6, 0, 0, 0]: end stops at 2, becomes 3, and
        // points 0 to 3 are emitted. If every step is zero, only point from is emitted.
        val result = mutableListOf<TrackPoint>()
        // Trailing non-work steps are trimmed. end++ then takes the point that closes the last
        // work step, and that point is marked segmentEnd.
        var end = to
        while (end >= from) {
            if (lengths[end] > 0) break
            end--
        }
        end++
        for (i in from..end) {
            val ll = coordConverter.toGeoPoint(list[i])
            val b = TrackPoint(ll.lat, ll.lon, list[i].isEdge, list[i].edgeIndex)
            if (i == end) {
                b.segmentEnd = true
            }
            result.add(b)
        }
        return result
    }

    /**
     * Mode 1 replan: brings the group holding the endpoint nearest the point to the front, then
     * chains from that endpoint. The whole route is published without targetLength splitting.
     */
    private fun planFromPoint(point: LatLng2?) {
        var pt: Point2? = null
        if (point != null) {
            pt = coordConverter.toLocalXY(point.lat, point.lon)
            rotateEdgesToClosest(pt, edges)
        }

        val result = buildNaviRouteFrom(edges, pt)
        Log.d("jdoe", "calc success")
        publishRoutes(toRoutePoints(result))
    }

    /**
     * Walks back from start and returns the first index whose value is positive; returns -1 when
     * none is, including when start is -1.
     */
    private fun lastPositiveIndex(list: List<Double>, start: Int): Int {
        for (i in start downTo 0) {
            if (list[i] > 0) {
                return i
            }
        }
        return -1
    }

    /**
     * Mode 3 counterpart of updateNaviFromPoint. It chains with buildPolygonRoute and posts
     * routeResult directly rather than through publishRoutes, so planningBusy is cleared only by
     * the callback (sampleLinesToPoints in mode 3).
     */
    private fun updateFromPoint(
        point: LatLng2?,
        force: Boolean = true,
        callback: ((List<EdgePoint>) -> Unit)? = null
    ) {
        var pt: Point2? = null
        if (point != null) {
            pt = coordConverter.toLocalXY(
                point.lat,
                point.lon
            )
            // With force false, an orientation that applyEdgeChoice left unchanged means the last
            // published route still holds, so nothing is rebuilt.
            if (!applyEdgeChoice(pt, edges) && !force) {
                Log.d("jdoe", "nothing changed")
                return
            }
        }
        val result = buildPolygonRoute(edges)
        Log.d("jdoe", "calc success")
        routeResult.postValue(filterRoutesByDistance(result, pt ?: result[0]))
        callback?.invoke(result)
    }

    /**
     * 从障碍物轮廓这里找一条回避线段的点列表
     */
    private fun edgeDetour(o: Segment): List<Point2> {
        // ix is raised before it is used, so a hit on shrunkRings[k] adds shellRings[k + 1], the
        // grown obstacle it came from; shellRings[0] is the boundary. The points of every crossed
        // obstacle are handed to splitAlongSegment together with the trimmed boundary, and an
        // empty list means no obstacle crosses o.
        val lst: MutableList<Point2> = mutableListOf()
        var ix = 0
        shrunkRings.forEach {
            ix++
            if (PolygonSplitter.intersectsRing(it, o))
                lst.addAll(shellRings[ix])
        }

        if (lst.isNotEmpty()) {
            return PolygonSplitter.splitAlongSegment(o, lst, trimmedShell, checkedShell)
        }
        return emptyList()
    }

    /**
     * Prices each segment of the group by the obstacle-aware path cost from p to each endpoint and
     * keeps the cheapest endpoint. pt is that endpoint and pt2 the other one, so the row is flown
     * from its nearer end. index is the segment's position in list, for later removal. A strict
     * less-than keeps the earlier one on ties.
     */
    private fun findNearestEdge(list: MutableList<RouteSegment>, p: Point2): RouteCandidate? {
        if (list.isEmpty()) return null
        var minDistance = 1e6
        var minP1: IndexedPoint? = null
        var minP2: IndexedPoint? = null

        var path: List<Point2>? = null
        var edgeIndex = 0
        var miniIndex = -1
        list.forEach {
            val pd = shortestPathCost(p, it.start)
            val pd2 = shortestPathCost(p, it.end)

            if (pd.distance < minDistance) {
                minDistance = pd.distance
                minP1 = it.start
                minP2 = it.end
                path = pd.path
                miniIndex = edgeIndex
            }
            if (pd2.distance < minDistance) {
                minDistance = pd2.distance
                minP1 = it.end
                minP2 = it.start
                path = pd2.path
                miniIndex = edgeIndex
            }
            edgeIndex++
        }
        return RouteCandidate(path!!, minP1!!, minP2!!, list, minDistance, miniIndex)
    }

    private fun planBlockByAngle(
        index: Int, distance: Double,
        angles: List<Double>, point: LatLng2?
    ) {
        // Mode 4 with a forced heading: rows are planned at headingDegrees, chained, and cut to
        // targetLength. Then a pass along the trimmed boundary edges is appended, starting near
        // where the rows end, and both are published as one route.
        makePlan {
            planRotated(index, angles, distance)

            var pt: Point2? = null
            if (point != null) {
                pt = coordConverter.toLocalXY(point.lat, point.lon)
                if (!applyEdgeChoice(pt, edges)) {
                    Log.d("jdoe", "nothing changed")
                }
            }

            val listt = buildNaviRoute(edges)
            Log.d("jdoe", "calc success/$point")
            val ll = filterRoutesByDistance(listt, pt ?: listt[0])
            val edgeGroups = computeRouteCandidates(angles)
            // The boundary groups join edges so that later line removal and replanning see them
            // too; this happens after the row route has been built.
            edges.addAll(edgeGroups)
            val last = ll.last()
            rotateEdgesToClosest(coordConverter.toLocalXY(last.lat, last.lon), edgeGroups)
            val edgeRoute = buildNaviRoute(edgeGroups)
            val listt2 = toRoutePoints(edgeRoute)
            Log.d("jdoe", "calc success")
            val listt3 = mutableListOf<TrackPoint>()
            listt3.addAll(ll)
            listt3.addAll(listt2)
            publishRoutes(listt3)
        }
    }

    /**
     * 作业流程：
     * 1、算出作业区域的扫描线路，一组或多组
     * 2、从所有组中，按到当前点的距离，找出距离最近的线段
     * 3、在组间，按上面算出来的距离最近的线段连接
     */
    private fun buildPolygonRoute(list: List<List<RouteSegment>>): MutableList<EdgePoint> {
        // Same greedy chaining as buildNaviRoute, but each row is entered half a sample step in
        // from its end, or at the foot of the perpendicular from the previous point. Points are
        // also sampled along the way. Each emitted row is one point with isEdge true followed by
        // its exit point.
        val result = mutableListOf<EdgePoint>()
        if (list.isEmpty()) {
            return result
        }
        val lst = mutableListOf<MutableList<RouteSegment>>()
        list.forEach { r ->
            val aa = mutableListOf<RouteSegment>()
            aa.addAll(r)
            lst.add(aa)
        }

        // The first row is entered offset from its start by makeEdgeOffset. When isOutsideSpan
        // reports false for that point, its midpoint is used instead.
        val a0 = lst[0][0].start
        val a1 = lst[0][0].end
        val pt0 = makeEdgeOffset(a0, a1)

        if (!Segment(a0, a1).isOutsideSpan(pt0)) {
            pt0.x = (a0.x + a1.x) / 2
            pt0.y = (a0.y + a1.y) / 2
        }

        // makeEdgeOffset returns a fresh point whose index is 0, so the start id is copied over to
        // keep segment numbering in the route.
        pt0.index = lst[0][0].start.index
        // This local list shadows the member pixelPoints; sampleSegment still appends to the
        // member while returning points for this one.
        val pixelPoints = mutableListOf<Point2>()
        pixelPoints.addAll(sampleSegment(pt0.distance(lst[0][0].end), pt0, lst[0][0].end, lst[0][0].start))
        addRoutePoint(result, pt0, true, pt0.index)
        var p1 = lst[0][0].end
        addRoutePoint(result, p1, false, p1.index)
        lst[0].removeAt(0)
        var listId = 0
        // Each pass weighs three options: the nearest segment in the current group (cost/1.8), the
        // nearest in any earlier group (cost/2), and the nearest in the next group (raw cost).
        // E.g. current 18 → 10, earlier 24 → 12, next 9: the next group wins because 9 < 10.
        while (lst.isNotEmpty()) {
            val list1 = lst[listId]
            val candidate = if (list1.isEmpty())
                null
            else
                findNearestEdge(list1, p1)
            val candidate2 = if (listId == 0) null else findNearestLine(p1, lst, listId)

            val candidate3 = if (listId == lst.lastIndex)
                null
            else
                findNearestEdge(lst[listId + 1], p1)

            var minDistance = 1e6
            var index = -1
            var best: RouteCandidate? = null
            if (candidate != null && candidate.distance / 1.8 < minDistance) {
                minDistance = candidate.distance / 1.8
                best = candidate
                index = listId
            }

            best = if (candidate2 != null && candidate2.distance / 2 < minDistance) {
                minDistance = candidate2.distance / 2
                // index becomes listId - 1 even when the chosen segment lay in an earlier group;
                // the segment itself is removed from its own group through best.line.
                index = listId - 1
                candidate2
            } else {
                best
            }
            //前置分割线段的距离优先级要高于下一条路线
            best = if (candidate3 != null && candidate3.distance < minDistance) {
                index = listId + 1
                candidate3
            } else {
                best
            }
            // No candidate in any of the three places: chaining ends, and any segments left in
            // other groups are not visited.
            if (index < 0) {
                break
            }

            if (best != null) {
                // The lane count is measured from the last sample point if any exist, otherwise
                // from the last route point.
                val p0 = if (pixelPoints.isEmpty()) result.last() else pixelPoints.last()
                val line = Line(best.pt, best.pt2)
                // Counts how many row spacings lie between the previous point and the next line.
                // The spacing here is distanceScale * turnRadius, the same value replan passes in
                // mode 3.
                val ll = (p0.distanceToLine(line) / (distanceScale * turnRadius)).roundToInt()
                val pt = line.perpendicularThrough(p0).intersect(line)
                // pt is the foot of the perpendicular from p0 onto the row's line. An odd lane
                // count moves it half a sample step toward pt2. E.g. distance 22 with lane width
                // 15 rounds to 1 (odd, so moved); distance 30 gives 2 (kept).
                if (ll % 2 != 0) {
                    val inter = makeEdgeOffset(pt, best.pt2)
                    pt.x = inter.x
                    pt.y = inter.y
                }
                val cloestPoint2 = Point2(pt.x, pt.y)
                // When isOutsideSpan reports true for the foot, samples are taken from the foot in
                // the pt2-to-pt direction for the foot's distance to pt. The row is entered at the
                // last sample, and the foot is appended after the samples.
                if (Segment(best.pt, best.pt2).isOutsideSpan(pt)) {
                    val d1 = pt.distance(best.pt)
                    pixelPoints.addAll(
                        sampleSegment(
                            d1,
                            pt,
                            best.pt,
                            best.pt2
                        )
                    )
                    cloestPoint2.x = pixelPoints.last().x
                    cloestPoint2.y = pixelPoints.last().y
                    pixelPoints.add(pt)
                } else {
                    // Otherwise samples run from the foot toward pt2, and only those for which
                    // isOutsideSpan reports true are kept; the first kept one is the entry. With
                    // none kept, the entry is half a step in from pt, or the midpoint when that
                    // point also fails the check.
                    val d2 = pt.distance(best.pt2)
                    val po1 = sampleSegment(d2, pt, best.pt2, best.pt)
                    val po2 = mutableListOf<Point2>()
                    po1.forEach {
                        if (Segment(best.pt, best.pt2).isOutsideSpan(it))
                            po2.add(it)
                    }
                    if (po2.isNotEmpty()) {
                        pixelPoints.addAll(po2)
                        cloestPoint2.x = po2.first().x
                        cloestPoint2.y = po2.first().y
                    } else {
                        val pt1 = makeEdgeOffset(best.pt, best.pt2)
                        if (!Segment(best.pt, best.pt2).isOutsideSpan(pt1)) {
                            cloestPoint2.x = (best.pt.x + best.pt2.x) / 2
                            cloestPoint2.y = (best.pt.y + best.pt2.y) / 2
                        } else {
                            cloestPoint2.x = pt1.x
                            cloestPoint2.y = pt1.y
                        }
                    }
                }

                // The row itself is then sampled from the foot to the exit point pt2.
                pixelPoints.addAll(
                    sampleSegment(
                        pt.distance(best.pt2),
                        pt,
                        best.pt2,
                        best.pt,
                    )
                )

                // The detour is recomputed to the adjusted entry point, because best.path leads to
                // best.pt, which may no longer be where the row is entered.
                shortestPathCost(result.last(), cloestPoint2).path.forEach {
                    addRoutePoint(result, it, false, 0)
                }
                addRoutePoint(result, cloestPoint2, true, best.pt.index)
                addRoutePoint(result, best.pt2, false, best.pt2.index)
                p1 = best.pt2
                best.line.removeAt(best.index)
            }
            // Removing the emptied current group shifts later groups one place left, so a target
            // index at or after it is lowered by one and clamped at 0.
            if (list1.isEmpty()) {
                lst.removeAt(listId)
                if (index >= listId) {
                    --index
                    if (index < 0) {
                        index = 0
                    }
                }
            }
            listId = index
            if (listId < 0) {
                break
            }
        }
        return result
    }

    /**
     * 从线路分组的列表找出距离最小的线段
     */
    private fun findNearestLine(
        p: Point2, lines: List<MutableList<RouteSegment>>,
        curGroupId: Int
    ): RouteCandidate? {
        // Looks only at groups before curGroupId and keeps the one with the strictly smallest path
        // cost; returns null when curGroupId is 0 or every earlier group is empty.
        var minDistance = 1e7
        var result: RouteCandidate? = null
        for (listId in 0 until curGroupId) {
            val e = findNearestEdge(lines[listId], p)
            if (e != null && e.distance < minDistance) {
                minDistance = e.distance
                result = e
            }
        }
        return result
    }

    /**
     * 逐边平移
     */
    private fun planBlockByEdge(
        index: Int,
        distance: Double,
        angles: List<Double>,
        point: LatLng2?,
        callback: ((List<EdgePoint>) -> Unit)? = null
    ) {
        // Mode 4 without a forced heading: same as planBlockByAngle, except the rows run parallel
        // to the selected boundary edge and its heading is posted.
        makePlan {
            planNaviRotated(index, angles, distance)
            var pt: Point2? = null
            if (point != null) {
                pt = coordConverter.toLocalXY(point.lat, point.lon)
                applyEdgeChoice(pt, edges)
            }

            val listt = buildNaviRoute(edges)
            Log.d("jdoe", "calc success/$point")
            val listt2 = filterRoutesByDistance(listt, pt ?: listt[0])
            val edgeGroups = computeRouteCandidates(angles)
            val last = listt2.last()
            rotateEdgesToClosest(coordConverter.toLocalXY(last.lat, last.lon), edgeGroups)
            val edgeRoute = buildNaviRoute(edgeGroups)
            edges.addAll(edgeGroups)
            val listt3 = toRoutePoints(edgeRoute)
            Log.d("jdoe", "calc success")
            val listt4 = mutableListOf<TrackPoint>()
            listt4.addAll(listt2)
            listt4.addAll(listt3)
            publishRoutes(listt4)
        }
    }

    /**
     * 以跟进点为起点，扫描到此点作为规划起点
     */
    private fun rotateEdgesToClosest(p: Point2, list: MutableList<MutableList<RouteSegment>>) {
        // Finds the single endpoint nearest p over all segments. If that endpoint is an end, every
        // segment in every group is flipped. The groups are then reordered cyclically from the
        // nearest group: forward if the endpoint was a start, backward if it was an end. E.g. 4
        // groups, nearest end in group 1: order 1, 0, 3, 2.
        if (list.isEmpty()) return
        var minDistance = 1e9
        var minLine = 0
        var minLineId = 0
        var pointId = 0
        list.forEach { line ->
            line.forEach {
                val d1 = p.distance(it.start)
                val d2 = p.distance(it.end)
                if (d1 < minDistance) {
                    minDistance = d1
                    minLine = minLineId
                    pointId = 1
                }
                if (d2 < minDistance) {
                    minDistance = d2
                    minLine = minLineId
                    pointId = 2
                }
            }
            minLineId++
        }

        //路线整体反转
        if (pointId == 2) {
            list.forEach { line ->
                line.forEach {
                    val pt = it.start
                    it.start = it.end
                    it.end = pt
                }
            }
        }
        val result = mutableListOf<MutableList<RouteSegment>>()
        result.add(list[minLine])
        var k = if (pointId == 1) minLine + 1 else minLine - 1
        // Wraps k around the group list, so a walk that starts at the first or last group
        // continues from the other end.
        if (k < 0) {
            k = list.lastIndex
        } else {
            if (k > list.lastIndex) {
                k = 0
            }
        }

        while (k != minLine) {
            result.add(list[k])
            k = if (pointId == 1) k + 1 else k - 1
            if (k < 0) {
                k = list.lastIndex
            } else {
                if (k > list.lastIndex)
                    k = 0
            }
        }

        list.clear()
        list.addAll(result)
    }

    /**
     * Samples from pt along the pt2-to-pt1 direction every sampleStep * turnRadius, starting at 0
     * and stopping at d1. E.g. d1 20 with step 17.32 gives offsets 0 and 17.32. Each sample is
     * also converted and appended to the member pixelPoints.
     */
    private fun sampleSegment(d1: Double, pt: Point2, pt1: Point2, pt2: Point2): MutableList<Point2> {
        var ld = 0.0
        val resultt = mutableListOf<Point2>()
        val p = Point2.difference(pt1, pt2).normalize()

        while (ld <= d1) {
            val pp = Point2(
                pt.x + p.x * ld, pt.y + p.y * ld
            )
            resultt.add(pp)
            pixelPoints.add(coordConverter.toGeoPoint(pp))
            ld += sampleStep * turnRadius
        }
        return resultt
    }

    private fun sortEdgeNavi(point: LatLng2?) {
        // Mode 1 reselection runs on a background dispatcher without the makePlan failure handler.
        runJob(Dispatchers.Default) {
            sortNaviPointByEdge(point)
        }
    }

    /**
     * 查找两点间绕开障碍物的最短路径
     * @param p1 起点(地理坐标)
     * @param p2 终点(地理坐标)
     * @return 从p1到p2的点序列(含两端点)
     */
    fun routeBetween(p1: LatLng2, p2: LatLng2): List<TrackPoint> {
        // Both ends are first snapped onto the nearest ring edge, so the returned route starts and
        // ends at the snapped points, not at p1 and p2. Needs trimmedShell, which the planners
        // set.
        val pp1 = coordConverter.toLocalPoint(p1)  // 起点平面坐标
        val pp2 = coordConverter.toLocalPoint(p2)   // 终点平面坐标
        val q1 = snapToShell(pp1)
        val q2 = snapToShell(pp2)

        val points: List<Point2> = buildPathPoints(q1, q2)

        // 转换回地理坐标
        val results = mutableListOf<TrackPoint>()
        // 添加起点和终点
        val ll1 = coordConverter.toGeoPoint(q1)
        val ll2 = coordConverter.toGeoPoint(q2)
        results.add(TrackPoint(ll1.lat, ll1.lon, false, 0))
        for (p in points) {
            val ll = coordConverter.toGeoPoint(p)
            results.add(TrackPoint(ll.lat, ll.lon, false, 0))
        }
        results.add(TrackPoint(ll2.lat, ll2.lon, false, 0))

        return results
    }

    private fun planDropNaviByEdge(
        index: Int, distance: Double,
        angles: List<Double>, point: LatLng2?,
        callback: (List<EdgePoint>) -> Unit
    ) {
        makePlan {
            computeNaviPoints(index)

            // Unit direction of the selected edge. Rotating by (cos, sin) turns the frame so this
            // edge lies along +x, and (cos, -sin) turns it back. E.g. edge (0,0)→(3,4): cos 0.6,
            // sin 0.8, heading 53, and (3,4) rotates to (5,0).
            val p1 = shellRings[0][index]
            val p2 = shellRings[0][if (index == shellRings[0].size - 1) 0 else index + 1]
            val length = p1.distance(p2)
            val cosVal = (p2.x - p1.x) / length
            val sinVal = (p2.y - p1.y) / length
            /**
             * 角度以正东为基准得出
             */
            headingDegrees = Math.toDegrees(atan2(sinVal, cosVal)).roundToInt()
            headingLive.postValue(headingDegrees)
            val rotatedListRoute = rotateRings(shellRings, cosVal, sinVal)
            // Row spacing here is turnRadius * distanceScale, passed in by replan as distance.
            val moved = edgeOffset(rotatedListRoute[0], index, angles[index], distance)
            val angledListRoute = trimShell(rotatedListRoute, angles)
            val result = rotateRings(angledListRoute, cosVal, -sinVal)
            trimmedShell = result[0]
            checkedShell = PointSimplifier.offsetPolygon(0.01, trimmedShell)
            val resProvider = mutableListOf<List<LatLng2>>()
            for (r in result) {
                resProvider.add(convertToPixels(r))
            }
            routePoints.postValue(resProvider)
            // Rows are built in the rotated frame, where scan lines are horizontal; work area is
            // summed before rotating back, and rotation does not change lengths.
            edges = buildEdgeSegments(angledListRoute, moved, distance)
            updateTotalLength(edges, distance)
            rotateEdges(edges, cosVal, -sinVal)
            updateFromPoint(point, callback = callback)
        }
    }

    private fun planNaviAlongEdge(angles: List<Double>, point: LatLng2?) {
        makePlan {
            // Mode 1: each edge of the trimmed boundary becomes its own single-segment group. Work
            // area is counted with lineSpacing as the width.
            edges = computeRouteCandidates(angles)
            updateTotalLength(edges, lineSpacing.toDouble())
            sortNaviPointByEdge(point)
        }
    }

    private fun updateNaviFromPoint(
        point: LatLng2?, force: Boolean = true,
        callback: ((List<EdgePoint>) -> Unit)? = null
    ) {
        var pt: Point2? = null
        if (point != null) {
            pt = coordConverter.toLocalXY(
                point.lat,
                point.lon
            )
            // Same early return as updateFromPoint: with force false and an unchanged orientation,
            // the published route is left as it is.
            if (!applyEdgeChoice(pt, edges) && !force) {
                Log.d("jdoe", "nothing changed")
                return
            }
        }
        val result = buildNaviRoute(edges)
        Log.d("jdoe", "calc success/$point")
        publishRoutes(filterRoutesByDistance(result, pt ?: result[0]))
        callback?.invoke(result)
    }

    /**
     * 查找两点间绕开障碍物的路径
     * @param p1 起点
     * @param p2 终点
     * @return 路径点序列
     */
    private fun computeShortestSegments(p1: Point2, p2: Point2): List<Point2> {
        // If intersectsRing reports no crossing of the slightly offset boundary, only obstacles
        // are routed around. Otherwise splitRing gives points along the trimmed boundary between
        // p1 and p2, and each leg through them gets its own obstacle detour. The endpoints
        // themselves are not included.
        val seg = Segment(p1, p2)
        if (!PolygonSplitter.intersectsRing(checkedShell, seg)) {
            return edgeDetour(seg)
        }

        val cuttingRouteArea = PolygonSplitter.splitRing(trimmedShell, checkedShell, p1, p2)
        return buildDetourPath(p1, p2, cuttingRouteArea)
    }

    private fun planNaviByAngle(
        index: Int, distance: Double,
        angles: List<Double>, point: LatLng2?
    ) {
        makePlan {
            // Mode 0 with a forced heading: rows at headingDegrees, then chained from the selected
            // point.
            planRotated(index, angles, distance)
            updateNaviFromPoint(point)
        }
    }

    private fun buildPathPoints(p1: Point2, p2: Point2): List<Point2> {
        // Refines recursively: each leg between consecutive waypoints is routed again, and
        // recursion stops on legs for which computeShortestSegments returns an empty list. The
        // result excludes p1 and p2.
        val points = computeShortestSegments(p1, p2)
        if (points.isEmpty()) return points
        var p = p1
        val lst = mutableListOf<Point2>()
        //分段查找
        points.forEach {
            val list = buildPathPoints(p, it)
            if (list.isNotEmpty()) {
                lst.addAll(list)
            }
            lst.add(it)
            p = it
        }
        val list = buildPathPoints(p, p2)
        if (list.isNotEmpty()) {
            lst.addAll(list)
        }
        return lst
    }

    /**
     * 逐边平移
     */
    private fun planNaviByEdge(
        index: Int,
        distance: Double,
        angles: List<Double>,
        point: LatLng2?,
        callback: ((List<EdgePoint>) -> Unit)? = null
    ) {
        makePlan {
            // Mode 0 default: rows parallel to the selected edge, then chained from the selected
            // point.
            planNaviRotated(index, angles, distance)
            updateNaviFromPoint(point, callback = callback)
        }
    }

    private fun sortNaviPointByEdge(point: LatLng2?) {
        // Unlike updateNaviFromPoint, this reorders whole groups cyclically with
        // rotateEdgesToClosest and does not split by targetLength.
        if (point != null) {
            val pp = coordConverter.toLocalXY(
                point.lat,
                point.lon
            )
            rotateEdgesToClosest(pp, edges)
        }
        val result = buildNaviRoute(edges)
        Log.d("jdoe", "calc success")
        publishRoutes(toRoutePoints(result))
    }

    /**
     * 把点吸附到所在轮廓的边上
     */
    private fun snapToShell(p: Point2): Point2 {
        // A point outside the trimmed boundary is snapped onto that boundary offset by -0.01. A
        // point inside it is snapped onto the full ring of the obstacle whose shrunk copy contains
        // it, using the same index shift as edgeDetour. A point in no obstacle is returned
        // unchanged.
        val corners: List<Point2>
        if (!Polygon2(trimmedShell).contains(p)) {
            corners = PointSimplifier.offsetPolygon(-0.01, trimmedShell)
        } else {
            var index = 0
            var found: List<Point2>? = null
            for (ring in shrunkRings) {
                index++
                if (Polygon2(ring).contains(p)) {
                    found = shellRings[index]
                    break
                }
            }
            corners = found ?: return p
        }
        return nearestShellPoint(p, corners)
    }

    private fun sortNaviPoint(point: LatLng2?) {
        runJob(Dispatchers.Default) {
            updateNaviFromPoint(point, false)
        }
    }

    private fun nearestShellPoint(probe: Point2, corners: List<Point2>): Point2 {
        // Starts with the closing edge from the last corner to the first, so every ring edge is
        // tested once.
        var prev = corners.last()
        var bestEdge = Segment(prev, corners[0])
        var bestDist = 1e7
        var minDistance = 1e7
        corners.forEach { curve ->
            val ls = Segment(prev, curve)
            val distance = ls.distanceTo(probe)
            if (distance < minDistance) {
                bestEdge = ls
                minDistance = distance
            }
            prev = curve
        }
        // closestPoint may return null. Then bestDist stays at 1e7, so one of the edge's endpoints
        // replaces it unless both are at least that far away. An endpoint is also used whenever it
        // is nearer than the projected point.
        var closestPt = bestEdge.closestPoint(probe)
        if (closestPt != null) {
            bestDist = probe.distance(closestPt)
        }
        val d1 = probe.distance(bestEdge.start)
        val d2 = probe.distance(bestEdge.end)
        if (bestDist > d1) {
            closestPt = bestEdge.start
            bestDist = d1
        }

        if (bestDist > d2) {
            closestPt = bestEdge.end
        }

        return closestPt
    }

    private fun planNaviTree(
        point: LatLng2?, dropped: List<Int> = emptyList(),
        callback: ((List<TrackPoint>) -> Unit)? = null
    ) {
        // Mode 2: a given point picks the nearest boundary vertex as the zigzag start; otherwise
        // the last chosen vertex (or 0) is used.
        makePlan {
            if (point != null) {
                selectedPath = nearestIndex(coordConverter.toLocalXY(point.lat, point.lon))
            }
            // A row is left out when either of its two ids is in dropped.
            val routes = zigzagRoute(if (selectedPath < 0) 0 else selectedPath, avoidEnabled)
                .chunked(2).filter { row -> row.none { it.segment in dropped } }.flatten()
            publishRoutes(routes)
            callback?.invoke(routes)
        }
    }

    private fun sortNaviPointAndDropCenter(point: LatLng2?) {
        // Mode 3 reselection with force false, resampling the route points only when the
        // orientation changed.
        runJob(Dispatchers.Default) {
            updateFromPoint(point, false) {
                sampleLinesToPoints(it, sampleStep * turnRadius)
            }
        }
    }

    private fun nearestIndex(it: Point2): Int {
        // Compares squared distances, which rank the same as distances without a square root.
        var shortestDistance = 1e20
        var nearestVertexIndex = 0
        shellRings[0].forEachIndexed { i, p ->
            val distance = squaredDistance(it, p)
            if (distance < shortestDistance) {
                shortestDistance = distance
                nearestVertexIndex = i
            }
        }
        return nearestVertexIndex
    }

    private fun buildNaviRoute(
        edges: List<List<RouteSegment>>
    ): MutableList<EdgePoint> {
        // Greedy chaining starts from the first segment of the first group exactly as oriented, so
        // applyEdgeChoice or rotateEdgesToClosest must be run first to choose the start. The group
        // lists are copied so removals leave edges intact, but the segment objects are shared.
        val result = mutableListOf<EdgePoint>()
        if (edges.isEmpty()) {
            return result
        }
        val lst = mutableListOf<MutableList<RouteSegment>>()
        edges.forEach { r ->
            val aa = mutableListOf<RouteSegment>()
            aa.addAll(r)
            lst.add(aa)
        }

        addRoutePoint(result, lst[0][0].start, true, lst[0][0].start.index)
        var p1 = lst[0][0].end
        addRoutePoint(result, p1, false, p1.index)
        lst[0].removeAt(0)
        var listId = 0
        while (lst.isNotEmpty()) {
            val list1 = lst[listId]
            val candidate = if (list1.isEmpty())
                null
            else
                findNearestEdge(list1, p1)
            val candidate2 = if (listId == 0) null else findNearestLine(p1, lst, listId)

            val candidate3 = if (listId == lst.lastIndex)
                null
            else
                findNearestEdge(lst[listId + 1], p1)

            var minDistance = 1e6
            var index = -1
            var best: RouteCandidate? = null
            if (candidate != null && candidate.distance / 1.8 < minDistance) {
                minDistance = candidate.distance / 1.8
                best = candidate
                index = listId
            }

            best = if (candidate2 != null && candidate2.distance / 2 < minDistance) {
                minDistance = candidate2.distance / 2
                index = listId - 1
                candidate2
            } else {
                best
            }
            //前置分割线段的距离优先级要高于下一条路线
            best = if (candidate3 != null && candidate3.distance < minDistance) {
                index = listId + 1
                candidate3
            } else {
                best
            }
            if (index < 0) {
                break
            }

            if (best != null) {
                // The detour points to the entry carry isEdge false and id 0, so edgeDeltas counts
                // them as non-work steps.
                best.path.forEach {
                    addRoutePoint(result, it, false, 0)
                }
                addRoutePoint(result, best.pt, true, best.pt.index)
                addRoutePoint(result, best.pt2, false, best.pt2.index)
                p1 = best.pt2
                best.line.removeAt(best.index)
            }
            if (list1.isEmpty()) {
                lst.removeAt(listId)
                if (index >= listId) {
                    --index
                    if (index < 0) {
                        index = 0
                    }
                }
            }
            listId = index
            if (listId < 0) {
                break
            }
        }
        return result
    }

    private fun minEdgeOffset(edges: List<Point2>, protectedDistance: Double): Double {
        // Lowest y of the ring plus half the row spacing, placing the first row half a spacing
        // above the bottom. E.g. ys 2, 5, -1 with spacing 4 give 1.
        return edges.fold(edges[0].y) { y, l -> min(y, l.y) } + protectedDistance / 2
    }

    private fun buildNaviRouteFrom(
        edges: List<List<RouteSegment>>,
        launchPoint: Point2?
    ): MutableList<EdgePoint> {

        // Like buildNaviRoute, except the first row is the one with the endpoint nearest
        // launchPoint (the first such on ties), flown away from that endpoint. A null launchPoint
        // starts at the first segment as given.
        val result = mutableListOf<EdgePoint>()
        if (edges.isEmpty()) {
            return result
        }
        val lst = mutableListOf<MutableList<RouteSegment>>()
        edges.forEach { r ->
            val aa = mutableListOf<RouteSegment>()
            aa.addAll(r)
            lst.add(aa)
        }

        //先找到离起点最近的端点
        var listId = 0
        var segId = 0
        var p1 = lst[0][0].start
        var p2 = lst[0][0].end
        if (launchPoint != null) {
            var distanceM = lst[0][0].start.distance(launchPoint)
            lst.forEachIndexed { index, list ->
                list.forEachIndexed { i, pe ->
                    val d2 = pe.start.distance(launchPoint)
                    val d3 = pe.end.distance(launchPoint)
                    if (d2 < distanceM) {
                        p1 = lst[index][i].start
                        p2 = lst[index][i].end
                        distanceM = d2
                        listId = index
                        segId = i
                    }
                    if (d3 < distanceM) {
                        p1 = lst[index][i].end
                        p2 = lst[index][i].start
                        distanceM = d3
                        listId = index
                        segId = i
                    }
                }
            }
        }
        addRoutePoint(result, p1, true, p1.index)
        addRoutePoint(result, p2, false, p2.index)
        lst[listId].removeAt(segId)
        while (lst.isNotEmpty()) {
            val list1 = lst[listId]
            val candidate = if (list1.isEmpty())
                null
            else
                findNearestEdge(list1, p2)
            val candidate2 = if (listId == 0) null else findNearestLine(p2, lst, listId)

            val candidate3 = if (listId == lst.lastIndex)
                null
            else
                findNearestEdge(lst[listId + 1], p2)

            var minDistance = 1e6
            var index = -1
            var best: RouteCandidate? = null
            if (candidate != null && candidate.distance / 1.8 < minDistance) {
                minDistance = candidate.distance / 1.8
                best = candidate
                index = listId
            }

            best = if (candidate2 != null && candidate2.distance / 2 < minDistance) {
                minDistance = candidate2.distance / 2
                index = listId - 1
                candidate2
            } else {
                best
            }
            //前置分割线段的距离优先级要高于下一条路线
            best = if (candidate3 != null && candidate3.distance < minDistance) {
                index = listId + 1
                candidate3
            } else {
                best
            }
            if (index < 0) {
                break
            }

            if (best != null) {
                best.path.forEach {
                    addRoutePoint(result, it, false, 0)
                }
                addRoutePoint(result, best.pt, true, best.pt.index)
                addRoutePoint(result, best.pt2, false, best.pt2.index)
                p2 = best.pt2
                best.line.removeAt(best.index)
            }
            if (list1.isEmpty()) {
                lst.removeAt(listId)
                if (index >= listId) {
                    --index
                    if (index < 0) {
                        index = 0
                    }
                }
            }
            listId = index
            if (listId < 0) {
                break
            }
        }
        return result
    }

    private fun computeRouteCandidates(calculated: List<Double>): MutableList<MutableList<RouteSegment>> {
        // The rings are trimmed without rotation and the outline is published. Only the outer ring
        // becomes route groups, one per edge, so obstacle outlines are not driven around.
        val rawRes1 = trimShell(shellRings, calculated)
        trimmedShell = rawRes1[0]
        checkedShell = PointSimplifier.offsetPolygon(0.01, trimmedShell)
        val resProvider = mutableListOf<List<LatLng2>>()
        rawRes1.forEach { r ->
            resProvider.add(convertToPixels(r))
        }
        routePoints.postValue(resProvider)

        return buildSegmentRoutes(rawRes1[0])
    }

    /**
     * 按离点最近的端点调整分组和线段的方向，没有变化时返回false
     */
    private fun applyEdgeChoice(point: Point2, list: MutableList<MutableList<RouteSegment>>): Boolean {
        // Compares the point with four candidate starts: the first start and last end of the first
        // group, and the first start and last end of the last group. Case 1 flips every group so
        // the old last end comes first, case 2 reverses the group order, and case 3 does both.
        // Ties go to the earlier case, and case 0 reports no change.
        if (list.isEmpty()) return false
        val a0 = list[0]
        val a1 = list[list.lastIndex]
        if (a0.isEmpty() || a1.isEmpty()) return false
        val p0d1 = point.distance(a0[0].start)
        val p0d2 = point.distance(a0[a0.lastIndex].end)
        val p1d1 = point.distance(a1[0].start)
        val p1d2 = point.distance(a1[a1.lastIndex].end)
        val probGroup = arrayOf(p0d1, p0d2, p1d1, p1d2)
        when (probGroup.indexOf(probGroup.minOrNull())) {
            1 -> {
                list.forEach { l ->
                    l.reverse()
                    l.forEach {
                        val ap = it.start
                        it.start = it.end
                        it.end = ap
                    }
                }
            }

            2 -> {
                list.reverse()
            }

            3 -> {
                list.reverse()
                list.forEach { l ->
                    l.reverse()
                    l.forEach {
                        val ap = it.start
                        it.start = it.end
                        it.end = ap
                    }
                }
            }

            else -> {
                return false
            }
        }

        return true
    }

    private fun planRotated(
        index: Int,
        angles: List<Double>,
        distance: Double
    ) {
        // index is a heading in degrees here, not an edge index. The rings are rotated by minus
        // that angle, rows are swept level, and then everything is rotated back, so the rows come
        // out at the heading.
        val angle = Math.toRadians(index.toDouble())
        val cosx = cos(angle)
        val sinx = sin(angle)
        val calculated = trimShell(rotateRings(shellRings, cosx, sinx), angles)
        // In the rotated frame, the first row is placed half a spacing above the lowest point of
        // the trimmed boundary.
        val distanceOffset = minEdgeOffset(calculated[0], distance)
        val res1 = rotateRings(calculated, cosx, -sinx)
        trimmedShell = res1[0]
        checkedShell = PointSimplifier.offsetPolygon(0.01, trimmedShell)
        val resProvider = mutableListOf<List<LatLng2>>()
        res1.forEach { r ->
            resProvider.add(convertToPixels(r))
        }
        routePoints.postValue(resProvider)
        edges = buildEdgeSegments(calculated, distanceOffset, distance)
        updateTotalLength(edges, distance)
        rotateEdges(edges, cosx, -sinx)
    }

    /**
     * 按选中的边旋转轮廓后规划
     */
    private fun planNaviRotated(index: Int, angles: List<Double>, distance: Double) {
        // Same rotate, trim, sweep, rotate-back sequence as planRotated. Here the angle comes from
        // the selected boundary edge, and the first row is set from that edge's own offset by
        // edgeOffset.
        computeNaviPoints(index)
        val p1 = shellRings[0][index]
        val p2 = shellRings[0][if (index == shellRings[0].size - 1) 0 else index + 1]
        val length = p1.distance(p2)
        val cosVal = (p2.x - p1.x) / length
        val sinVal = (p2.y - p1.y) / length
        /**
         * 角度以正东为基准得出
         */
        val angle = Math.toDegrees(atan2(sinVal, cosVal)).roundToInt()
        headingDegrees = angle
        headingLive.postValue(angle)
        val rawList = rotateRings(shellRings, cosVal, sinVal)
        val rasterizedOffset = edgeOffset(rawList[0], index, angles[index], distance)

        val calculated = trimShell(rawList, angles)
        val res1 = rotateRings(calculated, cosVal, -sinVal)

        trimmedShell = res1[0]
        checkedShell = PointSimplifier.offsetPolygon(0.01, trimmedShell)
        val resProvider = mutableListOf<List<LatLng2>>()

        res1.forEach { r ->
            resProvider.add(convertToPixels(r))
        }
        routePoints.postValue(resProvider)
        edges = buildEdgeSegments(calculated, rasterizedOffset, distance)
        updateTotalLength(edges, distance)
        rotateEdges(edges, cosVal, -sinVal)
    }


    /**
     * 按目标长度把路线分段，无法分段时返回完整路线并标记无效
     */
    private fun filterRoutesByDistance(edges: List<EdgePoint>, pt: Point2): MutableList<TrackPoint> {
        // Sums work steps until the next one would exceed what is left of targetLength, then cuts
        // at a work step. Of the last two work steps before the overflow (s2 < s1), it ends the
        // piece after s2 if the point after s1 lies farther from pt, else after s1. The next piece
        // resumes at s1 or at the overflow index, with the full length again.
        if (targetLength == 0) {
            return toRoutePoints(edges)
        }
        val res = mutableListOf<TrackPoint>()
        val deltas: MutableList<Double> = edgeDeltas(edges)
        var remaining = targetLength.toDouble()
        var idx = 0
        var start = 0
        while (idx < deltas.size) {
            // E.g. target 100, deltas [40, 0, 40, 0, 40]: after index 2, 20 remains, so index 4
            // overflows. s1 is 2 and s2 is 0. Depending on pt, the piece is points 0–1 and the
            // next starts at 2, or the piece is points 0–3 and the next starts at 4.
            if (deltas[idx] <= remaining) {
                remaining -= deltas[idx]
                idx++
                continue
            }
            if (idx != start) {
                val s1 = lastPositiveIndex(deltas, idx - 1)
                if (s1 > start) {
                    val s2 = lastPositiveIndex(deltas, s1 - 1)
                    if (pt.distance(edges[s1 + 1]) > pt.distance(edges[s2 + 1])) {
                        res.addAll(collectRouteRange(edges, deltas, start, s2))
                        start = s1
                    } else {
                        res.addAll(collectRouteRange(edges, deltas, start, s1))
                        start = idx
                    }
                    remaining = targetLength.toDouble()
                    idx = start
                    continue
                }
            }
            // A single work step longer than the target, or a piece with fewer than two work steps
            // before the overflow, cannot be cut. Then the route is flagged invalid and returned
            // whole.
            routeValid.postValue(false)
            return toRoutePoints(edges)
        }
        if (start < deltas.size) {
            res.addAll(collectRouteRange(edges, deltas, start, deltas.size - 1))
        }
        routeValid.postValue(true)

        return res
    }

    private fun segmentsOf(list: List<Point2>): MutableList<Segment> {
        val res = mutableListOf<Segment>()
        // The last segment closes the ring back to the first point, so n points give n segments
        // and segment i is edge i.
        for (i in list.indices) {
            val start = list[i]
            val end = if (i == list.lastIndex) list[0] else list[i + 1]
            res.add(Segment(start, end))
        }
        return res
    }

    /**
     * 将经纬度列表转换为平面坐标列表，逆时针时反转为顺时针
     * @param vertices 经纬度列表
     * @param alwaysClockwise 为true时记录原轮廓是否为顺时针
     * @return 平面坐标Point2列表
     */
    private fun convertLatLngList(vertices: List<LatLngAlt>, alwaysClockwise: Boolean): List<Point2> {
        val result = mutableListOf<Point2>()
        for (vertex in vertices) {
            val localPoint = coordConverter.toLocalXY(vertex.lat, vertex.lon)
            result.add(localPoint)
        }
        // Keeping vertex 0 and reversing the rest makes the new edge j the old edge n-1-j run
        // backwards. That is why replan reverses distances and startEdgeIndex mirrors startEdge
        // when clockwise is false.
        if (Polygon2(result).windingOrder() != 1) {
            val polygon = mutableListOf(result[0])
            val points = result.subList(1, result.size)
            polygon.addAll(points.reversed())

            if (alwaysClockwise)
                this.clockwise = false
            return polygon
        }
        if (alwaysClockwise)
            this.clockwise = true
        return result
    }

    private fun publishRoutes(routes: List<TrackPoint>?) {
        // Every planner ends here, or in sampleLinesToPoints, so the busy flag is released with
        // the result; makePlan's failure path passes null.
        routeResult.postValue(routes)
        planningBusy = false
        selectedIndex = NO_POINT_SELECTED
        // A null route also clears workArea.
        if (routes == null)
            workArea.postValue(null)
    }

    /**
     * 按每条边的距离把多边形的边向内平移，边数不足3时返回null
     **/
    private fun trimPolygonEdges(list: List<Point2>, deltaList: List<Double>): List<Point2>? {
        // Each edge with an offset larger than 1e-3 is moved along its perpendicular by that
        // offset, and its neighbours are cut where they meet the moved line. If makesReversal is
        // reported for the corner, the neighbour is cut only within its own span, and a neighbour
        // that misses is dropped. Dropping below three edges returns null.
        val res = segmentsOf(list)
        val lst = LinkedList<Segment>()
        val dlst = LinkedList<Double>()
        var listId = 0
        deltaList.forEach {
            val d = it
            if (d > 1e-3 || d < -1e-3) {
                lst.add(res[listId])
                dlst.add(d)
            }
            listId++
        }

        if (lst.isEmpty()) return list
        var dlstId = 0
        for (seg in lst) {
            if (res.contains(seg)) {
                val d1 = dlst[dlstId]
                // Neighbour edges are Segment objects shared with res; setting tmp.start and
                // tmp.end rewrites the polygon in place, and dlstId advances with lst so each edge
                // keeps its own offset.
                val line = parallelOffset(seg, d1)
                while (res.size >= 3) {
                    val off = res.indexOf(seg)
                    val off2 = if (off == res.size - 1) 0 else off + 1
                    val tmp = res[off2]
                    val intersection: Point2
                    if (PolygonSplitter.makesReversal(seg.start, seg.end, tmp.end)) {
                        val cut = line.intersectSegment(tmp)
                        if (cut == null) {
                            res.remove(tmp)
                            continue
                        }
                        intersection = cut
                    } else {
                        intersection = line.intersect(tmp)
                    }
                    tmp.start = intersection
                    break
                }

                if (res.size < 3) return null
                while (res.size >= 3) {
                    val off = res.indexOf(seg)
                    val tmp = res[if (off == 0) res.size - 1 else off - 1]
                    if (!PolygonSplitter.makesReversal(tmp.start, tmp.end, seg.end)) {
                        tmp.end = line.intersect(tmp)
                        break
                    }
                    val intersection = line.intersectSegment(tmp)
                    if (intersection != null) {
                        tmp.end = intersection
                        break
                    }
                    res.remove(tmp)
                }

                if (res.size < 3) return null

                // After both neighbours are cut, the moved edge is rebuilt from the previous
                // edge's new end to the next edge's new start, so consecutive edges still meet.
                val run = res.indexOf(seg)
                val from = if (run == 0) res.size - 1 else run - 1
                val to = if (run == res.lastIndex) 0 else run + 1
                val start = res[from].end
                val end = res[to].start
                res[run] = Segment(start, end)
            }
            dlstId++
        }

        return pointsOf(res)
    }

    /**
     * 裁剪外轮廓并减去障碍物，结果为多块时取面积最大的一块
     */
    private fun trimShell(list: List<List<Point2>>, angles: List<Double>): List<List<Point2>> {
        // The trimmed boundary becomes a JTS polygon, and each obstacle ring is subtracted with
        // Geometry.difference. If the result splits into several polygons, only the largest by
        // area is kept. An empty list comes back when trimming fails or the result is neither a
        // Polygon nor a MultiPolygon.
        val trimmed = trimPolygonEdges(list[0], angles) ?: return emptyList()
        var geometry: Geometry = PolygonSplitter.toPolygon(geometryFactory, trimmed) ?: return emptyList()
        for ((i, ring) in list.withIndex()) {
            if (i > 0) {
                geometry = geometry.difference(PolygonSplitter.toPolygon(geometryFactory, ring))
            }
        }
        return when (geometry) {
            is Polygon -> PolygonSplitter.polygonToRings(geometry)
            is MultiPolygon -> {
                var maxArea = 0.0
                var polygon: Polygon? = null
                for (i in 0 until geometry.numGeometries) {
                    val part = geometry.getGeometryN(i) as? Polygon
                    if (part != null) {
                        val area = part.area
                        if (maxArea < area) {
                            polygon = part
                            maxArea = area
                        }
                    }
                }
                if (polygon != null) PolygonSplitter.polygonToRings(polygon) else emptyList()
            }

            else -> emptyList()
        }
    }

    private fun sortAfterLines(lines: List<Int>, point: LatLng2?) {
        // Mode 1 restart: the flown lines are dropped and the groups are reordered from
        // selectedPoint. The first remaining segment's start is then moved to point, so the new
        // route begins there.
        removeLinesFromEdges(lines)
        val current = selectedPoint
        if (current != null) {
            val p = coordConverter.toLocalXY(current.lat, current.lon)
            rotateEdgesToClosest(p, edges)
        }
        val start = coordConverter.toLocalPoint(point)
        edges[0][0].start.x = start.x
        edges[0][0].start.y = start.y
        val result = buildNaviRoute(edges)
        Log.d("jdoe", "calc success")
        publishRoutes(toRoutePoints(result))
    }

    private fun selectLinesInRange(
        route: List<TrackPoint>,
        a1: Int, b1: Int,
        consumer: (List<Int>) -> Unit
    ) {
        // Counts only the first id-bearing point of each row, toggling odd on every point with an
        // id, and points with id 0 (detours) are skipped. E.g. ids 1, 2, 0, 3, 4 make rows 0 and 1
        // start with 1 and 3, so a1 0, b1 0 gives [1].
        val resList = mutableListOf<Int>()
        var id = 0
        var odd = false
        for (it in route) {
            if (it.segment > 0) {
                odd = !odd
                if (odd) {
                    if (a1 <= id && id <= b1) {
                        resList.add(it.segment)
                    } else if (id > b1) {
                        break
                    }
                    id++
                }
            }
        }
        consumer(resList)
    }

    /**
     * 从规划线段中删除端点编号在列表中的线段
     */
    private fun removeLinesFromEdges(lines: List<Int>) {
        // A segment goes when either endpoint id is pending, and both its ids are then struck from
        // pending, so one listed id removes at most one segment. Groups left empty are removed,
        // with the indexes stepped back so no element is skipped.
        val pending = mutableListOf<Int>()
        pending.addAll(lines)
        var i = 0
        while (i < edges.size) {
            val segs = edges[i]
            var j = 0
            while (j < segs.size) {
                val seg = segs[j]
                if (pending.contains(seg.start.index) || pending.contains(seg.end.index)) {
                    segs.removeAt(j)
                    pending.remove(seg.start.index)
                    pending.remove(seg.end.index)
                    if (segs.isEmpty()) {
                        edges.removeAt(i)
                        i--
                    }
                    j--
                }
                j++
            }
            i++
        }
    }

    /**
     * Offsets below 0.01 return the ring unchanged. Otherwise each offset vertex is cut off by a
     * line perpendicular to the direction from the original vertex, placed at distance offset from
     * it. Both crossings, with the edge entering and the edge leaving that vertex, are kept, so a
     * vertex can yield zero, one or two points.
     */
    private fun zoomShell(src: List<Point2>, offset: Double): List<Point2> {
        if (offset < 0.01) {
            return src
        }
        val pts = PointSimplifier.offsetPolygon(offset, src)

        val lines = mutableListOf<Segment>()
        var prev = pts.last()
        //封闭线路，首尾连一线
        pts.forEach {
            lines.add(Segment(prev, it))
            prev = it
        }

        var prev0 = 0
        // The first edge is appended again so the edge leaving the last vertex can be read as
        // lines[next].
        lines.add(lines[0])
        val resultTmp = mutableListOf<Point2>()
        pts.forEach {
            val next = prev0 + 1
            val orig = src[prev0]
            val normal = Point2.difference(it, orig).normalize().scale(offset).add2(orig)
            val line = Line(orig, it).perpendicularThrough(normal)
            val normalCut = line.intersectSegment(lines[prev0])
            if (normalCut != null) {
                resultTmp.add(normalCut)
            }
            val tailCut = line.intersectSegment(lines[next])
            if (tailCut != null)
                resultTmp.add(tailCut)

            prev0 = next
        }

        return resultTmp
    }

    private fun planAfterLines(
        lst: List<Int>, selectedPoint: LatLng2?,
        a1: Int, b1: Int
    ) {
        removeLinesFromEdges(lst)
        // For modes 0 and 4, an even route index moves the endpoint whose id is a1 onto the line
        // through its segment, at the selected point's projection, before rerouting from
        // selectedPoint.
        if (selectedPoint != null && b1 % 2 == 0) {
            moveEdgePoint(selectedPoint, a1)
        }
        sortNaviByBreak()
    }

    private fun sortAndDropLines(lst: List<Int>, point: LatLng2?) {
        removeLinesFromEdges(lst)
        // The rows are rebuilt from the same start vertex, so their ids still name the rows flown.
        planNaviTree(null, lst) { routes ->
            if (point != null && routes.isNotEmpty()) {
                Log.d("jdoe", "restart from $point")
            }
        }
    }

    private fun rotatePoints(pts: List<Point2>, cx: Double, sx: Double): MutableList<Point2> {
        val result = mutableListOf<Point2>()
        pts.forEach {
            result.add(rotateVector(it, cx, sx))
        }
        return result
    }

    /**
     * Rotates by minus the angle whose cosine is cx and sine is sx; passing -sx undoes it. E.g.
     * (3,4) with 0.6, 0.8 becomes (5,0). The result is a new point, so the index is copied.
     */
    private fun rotatePoint(a1: IndexedPoint, cx: Double, sx: Double): IndexedPoint {
        val x0 = a1.x
        val y0 = a1.y
        val ap0 = IndexedPoint((x0 * cx + y0 * sx), (y0 * cx - x0 * sx))
        ap0.index = a1.index
        return ap0
    }

    private fun rotateVector(a1: Point2, cx: Double, sx: Double): Point2 {
        val x0 = a1.x
        val y0 = a1.y
        return Point2((x0 * cx + y0 * sx), (y0 * cx - x0 * sx))
    }

    /**
     * Replaces each segment's endpoint objects with rotated copies in place, keeping their ids.
     */
    private fun rotateEdges(list: List<List<RouteSegment>>, cx: Double, sx: Double) {
        list.forEach { l ->
            l.forEach {
                it.start = rotatePoint(it.start, cx, sx)
                it.end = rotatePoint(it.end, cx, sx)
            }
        }
    }

    private fun rotateRings(list: List<List<Point2>>, cx: Double, sx: Double): MutableList<List<Point2>> {
        val result = mutableListOf<List<Point2>>()
        list.forEach {
            result.add(rotatePoints(it, cx, sx))
        }
        return result
    }

    private fun boundsOf(list: List<Point2>): Pair<Double, Double> {
        var minY = list[0].y
        var maxY = minY
        for (p in list) {
            val y = p.y
            if (y > maxY) maxY = y
            if (y < minY) minY = y
        }
        return minY to maxY
    }

    private fun squaredDistance(a: Point2, b: Point2): Double {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }

    /**
     * 水平扫描线与轮廓求交，生成每一行的作业线段
     */
    private fun buildEdgeSegments(
        list: List<List<Point2>>,
        rotatedOffset: Double,
        distance: Double
    ): MutableList<MutableList<RouteSegment>> {
        // Horizontal scan lines start at the first row offset and step by distance while below
        // maxY. Each line is intersected with the ring edges it currently spans, and the crossings
        // are paired from left to right into row segments.
        val (minY, maxY) = boundsOf(list[0])
        val s1 = scanEdgesOf(list)
        val stopsList = mutableListOf<MutableList<RouteSegment>>()
        val hit = mutableListOf<ScanEdge>()
        var lineOffset: Double
        // When the offset lies below the ring, the first row is half a spacing above it. Otherwise
        // the offset is stepped down by whole spacings toward minY and pushed up one spacing if it
        // lands closer than half a spacing minus 0.1. E.g. minY 0, distance 4: offset 13.75 gives
        // 5.75, while 14.5 gives 2.5.
        if (rotatedOffset < minY) {
            lineOffset = rotatedOffset + distance / 2
        } else {
            lineOffset = rotatedOffset - floor((rotatedOffset - minY) / distance) * distance
            if (lineOffset - minY < distance / 2 - 0.1) {
                lineOffset += distance
            }
        }
        var i = 0
        while (lineOffset < maxY) {
            val scanLine = Line(0.0, 1.0, -lineOffset)
            val edgesArray = s1.size
            var j = i
            // Edges sorted by minY are consumed in order. Those spanning the line join hit, and
            // the loop stops at the first edge entirely above the line once something has been
            // hit. hit carries over to the next row, and edges whose maxY the line has passed are
            // dropped below.
            while (true) {
                if (i >= edgesArray) {
                    i = j
                    break
                }
                if (s1[i].maxY >= lineOffset && s1[i].minY <= lineOffset) {
                    hit.add(s1[i])
                    j = i + 1
                } else if (!(s1[i].maxY < lineOffset)) {
                    if (hit.size != 0) {
                        break
                    }
                } else {
                    j = i + 1
                }
                i++
            }
            val left = mutableListOf<Point2>()
            val iter: MutableIterator<ScanEdge> = hit.iterator()
            while (iter.hasNext()) {
                val info = iter.next()
                if (lineOffset > info.maxY) {
                    iter.remove()
                    continue
                }
                val pt = info.line.intersect(scanLine)
                // A crossing exactly at an edge's lower endpoint is ignored. So a vertex through
                // which the boundary passes counts once, and a lowest vertex, the lower endpoint
                // of both its edges, counts zero times, keeping crossings in pairs.
                if (pt.y != info.minY) {
                    left.add(pt)
                }
            }

            if (left.size != 0) {
                left.sortBy { it.x }
                val picked: MutableList<RouteSegment> = buildSpanEdges(left)
                if (picked.size != 0) {
                    stopsList.add(picked)
                }
            }
            lineOffset += distance
        }

        numberSegments(stopsList)
        return stopsList
    }

    private fun buildSegmentRoutes(shell: List<Point2>): MutableList<MutableList<RouteSegment>> {
        // One single-segment group per ring edge; the first group is the closing edge from the
        // last vertex to the first.
        val routes = mutableListOf<MutableList<RouteSegment>>()
        var last = shell.last()
        shell.forEach { p ->
            routes.add(mutableListOf(RouteSegment(last, p)))
            last = p
        }

        numberSegments(routes)
        return routes
    }

    /**
     * 给线段端点依次编号，从1开始
     */
    private fun numberSegments(list: List<List<RouteSegment>>) {
        // E.g. groups of 2 and 1 segments get ids (1,2), (3,4) and (5,6): starts odd, ends even,
        // unique across groups.
        var id = 1
        list.forEach { segs ->
            segs.forEach {
                it.start.index = id
                it.end.index = id + 1
                id += 2
            }
        }
    }

    private fun shortestPathCost(p1: Point2, p2: Point2): PathDistance {
        // Cost is the chain length PolygonSplitter computes over p1, the detour points and p2; the
        // path excludes both ends.
        val path: List<Point2> = buildPathPoints(p1, p2)
        val distance = PolygonSplitter.chainLength(p1, p2, path)
        return PathDistance(distance, path)
    }

    /**
     * 线段平行偏移
     */
    private fun parallelOffset(o: Segment, d1: Double): Line {
        // Moves the segment's start by d1 along its unit perpendicular (perpendicular(false)) and
        // returns the parallel line through that point; a negative d1 moves it to the other side.
        val vector = Point2.difference(o.end, o.start).normalize().perpendicular(false).scale(d1).add2(o.start)
        return o.parallelThrough(vector)
    }

    private fun addRoutePoint(
        outLines: MutableList<EdgePoint>,
        pt: Point2, edge: Boolean, edgeIndex: Int
    ) {
        outLines.add(EdgePoint(pt.x, pt.y, edge, edgeIndex))
    }

    /**
     * 总线长乘以间距，按666.66667换算
     */
    private fun updateTotalLength(edges: List<List<RouteSegment>>, distance: Double) {
        // Total row length times row width, divided by 666.66667. E.g. 200 of rows at spacing 3.5
        // gives 700 / 666.66667 ≈ 1.05.
        var sum = 0.0
        edges.forEach { list ->
            list.forEach {
                sum += it.start.distance(it.end)
            }
        }
        workArea.postValue(sum * distance / 666.66667)
    }

    /**
     * 根据点列表，拿到线段距离列表，非作业段为0
     */
    private fun edgeDeltas(edges: List<EdgePoint>): MutableList<Double> {
        // One entry per step between consecutive points, n-1 for n points. A step counts its
        // length only when its first point has isEdge set, otherwise 0. E.g. points A(edge), B,
        // C(edge), D give [|AB|, 0, |CD|].
        val result = mutableListOf<Double>()
        var pt = edges[0]
        for (i in 1 until edges.size) {
            val c = edges[i]
            result.add(if (pt.isEdge) pt.distance(c) else 0.0)
            pt = c
        }
        return result
    }

    private fun sampleLinesToPoints(
        list: List<EdgePoint>,
        step: Double
    ) {
        // Samples every work step from its start in steps of step, ending at or before its end.
        // E.g. length 20 with step 17.32 gives samples at 0 and 17.32. Clears planningBusy, which
        // ends mode 3 planning.
        if (list.isEmpty()) return

        val pts = mutableListOf<LatLng2>()

        var pt = list[0]
        for (i in 1 until list.size) {
            val c = list[i]
            if (pt.isEdge) {
                val p = Point2.difference(c, pt).normalize()
                var ld = 0.0
                val d1 = pt.distance(c)
                while (ld <= d1) {
                    val ll = coordConverter.toGeo(pt.x + p.x * ld, pt.y + p.y * ld)
                    pts.add(ll)
                    ld += step
                }
            }
            pt = c
        }
        routePixels.postValue(pts)
        pixelCount.postValue(pts.size)
        planningBusy = false
    }

    private fun halve(d1: Double): Double = d1 / 2

    /**
     * 从a点沿a->b方向偏移一段距离
     */
    private fun makeEdgeOffset(
        a: Point2,
        b: Point2,
    ): IndexedPoint {
        // The offset is half a sample step, e.g. turnRadius 10 gives 10 * 1.732 / 2 = 8.66.
        val point = IndexedPoint(a.x, a.y)
        val offset = turnRadius * sampleStep / 2
        point.add2(Point2.difference(b, a).normalize().scale(offset))
        return point
    }

    private fun startEdgeIndex(list: List<Double>): Int {
        // For a reversed boundary the edge index is mirrored: 5 edges with startEdge 1 gives
        // 3.
        return if (!clockwise) list.size - startEdge - 1 else startEdge
    }

    /**
     * Vertices of the polygon are the segment starts, in order.
     */
    private fun pointsOf(list: List<Segment>): List<Point2> {
        val result = ArrayList<Point2>(list.size)
        for (i in list.indices) {
            result.add(list[i].start)
        }
        return result
    }

    /**
     * Horizontal edges are skipped, since a horizontal scan line cannot cross them at a single
     * point. Index i % size closes each ring, and the list is sorted by minY for the sweep in
     * buildEdgeSegments.
     */
    private fun scanEdgesOf(list: List<List<Point2>>): List<ScanEdge> {
        val result = mutableListOf<ScanEdge>()
        for (ring in list) {
            val size = ring.size
            var i = 0
            while (i < size) {
                val p1 = ring[i]
                i++
                val p2 = ring[i % ring.size]
                if (p2.y != p1.y) {
                    val seg = Segment(p1, p2)
                    val maxY: Double
                    val minY: Double
                    if (p2.y > p1.y) {
                        maxY = p2.y
                        minY = p1.y
                    } else {
                        maxY = p1.y
                        minY = p2.y
                    }
                    result.add(ScanEdge(maxY, minY, seg))
                }
            }
        }
        result.sortBy { it.minY }
        return result
    }

    private fun moveEdgePoint(o: LatLng2, pointIndex: Int) {
        val p = coordConverter.toLocalPoint(o)

        // Projects the point onto the line through the segment and moves only the first endpoint
        // with id pointIndex.
        edges.forEach { segs ->
            segs.forEach { l ->
                val pt = Line(l.start, l.end).projectPoint(p)
                if (pointIndex == l.start.index) {
                    l.start.x = pt.x
                    l.start.y = pt.y
                    return
                } else if (pointIndex == l.end.index) {
                    l.end.x = pt.x
                    l.end.y = pt.y
                    return
                }
            }
        }
    }

    private fun buildSegmentRoutesOf(list: List<Point2>): MutableList<MutableList<RouteSegment>> =
        buildSegmentRoutes(list)

    /**
     * Routes through each split point in turn, adding obstacle detours on every leg, including the
     * last leg to p2.
     */
    private fun buildDetourPath(p1: Point2, p2: Point2, list: List<Point2>): List<Point2> {
        val result = mutableListOf<Point2>()
        var prev = p1
        for (p in list) {
            result.addAll(edgeDetour(Segment(prev, p)))
            result.add(p)
            prev = p
        }
        result.addAll(edgeDetour(Segment(prev, p2)))
        return result
    }

    /**
     * 沿外轮廓两侧交替取点，生成往返的作业线
     */
    private fun zigzagRoute(start: Int, reverse: Boolean): List<TrackPoint> {
        // Two indexes walk away from start in opposite directions, and each pair is one row. Every
        // second row is emitted in swapped order, so the rows alternate direction. E.g. 6
        // vertices, start 0, reverse false: pairs (0,5), (1,4), (2,3) give points 0, 5, 4, 1, 2,
        // 3.
        val points = mutableListOf<Point2>()
        val (step, otherStep) = if (reverse) -1 to 1 else 1 to -1
        val size = shellRings[0].size
        var first = start
        var second = wrapIndex(start + otherStep, size)
        var forward = true
        var remaining = size
        // Each pass uses two vertices, so with an odd vertex count the last vertex between the
        // walkers is not used; 5 vertices give only 2 rows.
        while (remaining > 1) {
            if (forward) {
                points.add(shellRings[0][first])
                points.add(shellRings[0][second])
            } else {
                points.add(shellRings[0][second])
                points.add(shellRings[0][first])
            }
            forward = !forward
            first = wrapIndex(first + step, size)
            second = wrapIndex(second + otherStep, size)
            remaining -= 2
        }
        // Rows get ids in pairs, 1/2, 3/4 and on: the first point starts work and the second ends
        // it.
        val result = mutableListOf<TrackPoint>()
        var index = 1
        for (i in 0 until points.size step 2) {
            val a = coordConverter.toGeoPoint(points[i])
            val b = coordConverter.toGeoPoint(points[i + 1])
            result.add(TrackPoint(a.lat, a.lon, true, index))
            result.add(TrackPoint(b.lat, b.lon, false, index + 1))
            index += 2
        }
        return result
    }

    private fun wrapIndex(i: Int, size: Int): Int {
        // Handles a single step past either end: -1 maps to size - 1 and size maps to 0.
        return if (i < 0) {
            size - 1
        } else if (i >= size) {
            i - size
        } else {
            i
        }
    }

    private fun convertToPixels(src: List<Point2>): List<LatLng2> {
        val result = mutableListOf<LatLng2>()
        src.forEach {
            result.add(coordConverter.toGeoPoint(it))
        }
        return result
    }

    private fun makePlan(block: suspend () -> Unit) {
        // Any failure in the block is logged, and publishRoutes(null) clears the route, the work
        // area and the busy flag.
        runJobWithFailure(Dispatchers.Default, block) {
            Log.d("jdoe", "calc failed:$it ")
            publishRoutes(null)
        }
    }

    private fun replanFromPoint(
        point: LatLng2?, force: Boolean = true,
        callback: ((List<EdgePoint>) -> Unit)? = null
    ) {
        // Used after a break in modes 0 and 4: the orientation is reset toward the point, then
        // chaining starts at the endpoint nearest it, and the route is split by targetLength.
        var pt: Point2? = null
        if (point != null) {
            pt = coordConverter.toLocalXY(point.lat, point.lon)
            if (!applyEdgeChoice(pt, edges) && !force) {
                Log.d("jdoe", "nothing changed")
                return
            }
        }
        val result = buildNaviRouteFrom(edges, pt)
        Log.d("jdoe", "calc success/$point")
        publishRoutes(filterRoutesByDistance(result, pt ?: result[0]))
        callback?.invoke(result)
    }

    /**
     * 去掉首尾相同的点，剩下的点两两组成线段
     */
    private fun buildSpanEdges(list: List<Point2>): MutableList<RouteSegment> {
        val points = mutableListOf<Point2>()
        var i = 0
        while (i < list.size) {
            // Two equal neighbouring crossings come from a scan line touching a vertex, so both
            // are dropped to keep the rest in pairs. E.g. [a, b, b, c] becomes [a, c], giving one
            // segment a→c.
            if (i < list.size - 1 && list[i] == list[i + 1]) {
                i += 2
                continue
            }
            points.add(list[i])
            i++
        }
        val result = mutableListOf<RouteSegment>()
        for (j in 0 until points.size step 2) {
            result.add(RouteSegment(points[j], points[j + 1]))
        }
        return result
    }

    private fun toRoutePoints(res: List<EdgePoint>): MutableList<TrackPoint> {
        // Converts planar route points back to geographic TrackPoints, keeping the work flag and
        // endpoint id.
        return res.map {
            val ll = coordConverter.toGeoPoint(it)
            TrackPoint(ll.lat, ll.lon, it.isEdge, it.edgeIndex)
        }.toMutableList()
    }

    fun setRoutes(routes: List<TrackPoint>) {
        // Rebuilds the sample points for an existing route, using each point's spraying flag as
        // its work flag and sampling at sampleStep * turnRadius.
        val ds = mutableListOf<EdgePoint>()
        routes.forEach {
            val lp = coordConverter.toLocalXY(it.lat, it.lon)
            ds.add(EdgePoint(lp.x, lp.y, it.spraying, it.segment))
        }
        sampleLinesToPoints(ds, sampleStep * turnRadius)
    }

    /**
     * 选中路线上的某一段，去掉之前的作业线后重新规划
     */
    fun selectRouteLine(index: Int, point: LatLng2?) {
        // index is a position in routeResult. The restart point moves back two positions, then
        // forward to the next spraying point, and the ids of every point before it are the lines
        // treated as flown. Mode 3 is not handled.
        val route = routeResult.value
        var end = -1
        if (index > (route?.size ?: -1)) {
            return
        }

        if (route != null) {
            var start = maxOf(index - 2, 0)
            while (!route[start].spraying) {
                start++
            }
            val lines = mutableListOf<Int>()
            for (i in 0 until start) {
                lines.add(route[i].segment)
            }
            when (routeMode) {
                0, 4 -> {
                    planAfterLines(lines, point, route[start].segment, index)
                }

                // In modes 1 and 2, end is the number of rows started before the restart point
                // minus one, so a restart at position 0 gives -1 and selects no rows.
                1 -> {
                    if (start != 0) {
                        end = route.subList(0, start).count { it.spraying } - 1
                    }
                    selectLinesInRange(route, 0, end) { res ->
                        sortAfterLines(res, point)
                    }
                }

                2 -> {
                    if (start != 0) {
                        end = route.subList(0, start).count { it.spraying } - 1
                    }
                    selectLinesInRange(route, 0, end) { res ->
                        sortAndDropLines(res, point)
                    }
                }
            }
        }
    }

    // The work screen's break point: work resumes there, so it is the work start. A replan keeps
    // the route from the break point's segment on (the index is one past its segment start) and
    // plans the rest from the replan start.
    fun setBreakPoint(point: LatLngAlt) {
        lastNaviPoint = point
    }

    fun setBreakIndex(index: Int) {
        naviIndex = index
    }

    fun getWorkStart(): LatLngAlt? = lastNaviPoint

    fun getReplanIndex(): Int = naviIndex

    fun setReplanStart(point: LatLngAlt) {
        selectedPoint = point
    }

    fun replanFrom(index: Int, point: LatLng2?) = selectRouteLine(index, point)

    /**
     * Reroutes the remaining lines from selectedPoint with the planner of the current mode; mode 3
     * is not handled.
     */
    fun sortNaviByBreak() {
        when (routeMode) {
            0 -> runJob(Dispatchers.Default) {
                replanFromPoint(selectedPoint)
            }

            1 -> runJob(Dispatchers.Default) {
                planFromPoint(selectedPoint)
            }

            2 -> planNaviTree(selectedPoint)

            4 -> runJob(Dispatchers.Default) {
                replanFromPoint(selectedPoint)
            }
        }
    }

    fun removeLinesInRange(list: List<TrackPoint>, from: Int, to: Int) {
        // Unlike removeAltLinesInRange, from and to count every point that carries an id, both row
        // ends included, not rows.
        val lines = mutableListOf<Int>()
        var count = 0
        for (point in list) {
            if (point.segment > 0) {
                if (from <= count && count <= to) {
                    lines.add(point.segment)
                } else if (count > to) {
                    break
                }
                count++
            }
        }
        removeLines(lines)
    }

    fun removeAltLinesInRange(list: List<TrackPoint>, from: Int, to: Int) {
        // from and to count rows: only the first id-bearing point of each row is counted and
        // collected.
        val lines = mutableListOf<Int>()
        var odd = false
        var count = 0
        for (point in list) {
            if (point.segment > 0) {
                odd = !odd
                if (odd) {
                    if (from <= count && count <= to) {
                        lines.add(point.segment)
                    } else if (count > to) {
                        break
                    }
                    count++
                }
            }
        }
        removeAltLines(lines)
    }

    fun toRouteProcess(mode: Int): Int {
        // Maps a route mode to a process number and fromRouteProcess maps it back for modes 0 to
        // 4. E.g. mode 2 gives 4, code 104. Unknown values fall back to 1 here and to 0 in
        // fromRouteProcess.
        return when (mode) {
            0 -> 1
            1 -> 0
            2 -> 4
            3 -> 5
            4 -> 6
            else -> 1
        }
    }

    fun sortNaviPointByMode(pt: LatLng2) {
        // Reselection after the user picks a start point; mode 4 is not handled.
        selectedPoint = pt
        when (routeMode) {
            0 -> sortNaviPoint(pt)
            1 -> sortEdgeNavi(pt)
            2 -> planNaviTree(pt)
            3 -> sortNaviPointAndDropCenter(pt)
        }
    }

    fun toRouteProcessCode(mode: Int): Int {
        return toRouteProcess(mode) + 100
    }

    fun fromRouteProcess(process: Int): Int {
        return when (process) {
            0 -> 1
            1 -> 0
            4 -> 2
            5 -> 3
            6 -> 4
            else -> 0
        }
    }

    /**
     * Mode 3 also resamples the points after rerouting; the other modes only reroute.
     */
    fun removeLines(lines: List<Int>) {
        removeLinesFromEdges(lines)
        if (routeMode == 3) {
            updateNaviFromPoint(selectedPoint, callback = {
                sampleLinesToPoints(it, sampleStep * turnRadius)
            })
        } else {
            updateNaviFromPoint(selectedPoint)
        }
    }

    fun removeAltLines(lines: List<Int>) {
        removeLinesFromEdges(lines)
        if (routeMode == 1) {
            sortNaviPointByEdge(selectedPoint)
        } else {
            planNaviTree(selectedPoint)
        }
    }

    fun updateBlockList(list: List<List<LatLngAlt>>) {
        blockList = list
        lineGroups.clear()
        lineGroups.addAll(blockList)
    }

    fun computeNaviPoints(index: Int) {
        val list = mutableListOf<LatLng2>()
        val ring = shellRings[0]
        // An out-of-range index posts an empty list, which clears the highlighted edge.
        if (index < ring.size) {
            val p0 = ring[index]
            val p1 = if (index == ring.size - 1) ring[0] else ring[index + 1]
            list.add(coordConverter.toGeoPoint(p0))
            list.add(coordConverter.toGeoPoint(p1))
        }
        naviPoints.postValue(list)
    }

    /**
     * 重置成员变量的状态
     */
    fun resetState() {
        // Calls routeValid.value, that is LiveData.setValue, so this must run on the main thread.
        // Changes made to the projection and rings by setBlock are left as they are.
        targetLength = 0
        startEdge = 0
        lineSpacing = 3.5f
        headingDegrees = 0
        turnRadius = 10.0f
        barrierSafeDist = 2.0f
        selectedPoint = null
        routeValid.value = true
        blockList = emptyList()
        lineGroups.clear()
        blockEdges = emptyList()
        edges.clear()
        lastNaviPoint = null
        selectedIndex = NO_POINT_SELECTED
        naviIndex = NO_POINT_SELECTED
        naviId = -1
        routeClosed = false
    }

    fun replan(force: Boolean = false) {
        // A call made while a plan is still running is dropped, not queued.
        if (planningBusy) {
            return
        }
        planningBusy = true

        val calculated = mutableListOf<Double>()

        distances.forEach {
            calculated.add(it.toDouble())
        }
        // The boundary was stored in reversed order, so the per-edge offsets are reversed to keep
        // each entry on its edge.
        if (!clockwise) {
            calculated.reverse()
        }
        if (routeMode != 3) {
            routePixels.postValue(null)
            pixelCount.postValue(null)
        }

        // Modes 0 and 4 build scan rows: by heading when force is set, else parallel to the
        // selected edge. Mode 4 also appends a pass along the boundary edges. Mode 1 runs along
        // the boundary edges, 2 zigzags between vertices, and 3 scans at spacing turnRadius *
        // distanceScale and samples points.
        when (routeMode) {
            0 -> {
                if (force) {
                    planNaviByAngle(
                        headingDegrees, lineSpacing.toDouble(),
                        calculated, selectedPoint
                    )
                } else {
                    planNaviByEdge(
                        startEdgeIndex(calculated), lineSpacing.toDouble(),
                        calculated, selectedPoint
                    )
                }
            }

            1 -> {
                planNaviAlongEdge(calculated, selectedPoint)
            }

            2 -> {
                planNaviTree(selectedPoint)
            }

            3 -> {
                planDropNaviByEdge(
                    startEdgeIndex(calculated), turnRadius * distanceScale,
                    calculated, selectedPoint
                ) {
                    sampleLinesToPoints(it, sampleStep * turnRadius)
                }
            }

            4 -> {
                if (force) {
                    planBlockByAngle(
                        headingDegrees, lineSpacing.toDouble(),
                        calculated, selectedPoint
                    )
                } else {
                    planBlockByEdge(
                        startEdgeIndex(calculated), lineSpacing.toDouble(),
                        calculated, selectedPoint
                    )
                }
            }
        }
    }

    fun updateTargetLength(length: Int) {
        targetLength = length
        sortNaviPoint(null)
    }

    /**
     * 由已有的路线点重新生成规划线段
     */
    fun makeNaviPts(list: List<TrackPoint>, complete: () -> Unit) {
        // Rebuilds the trimmed shells from the current settings, renumbers the ids of an existing
        // route, and turns its rows back into segment groups. complete runs only when segments
        // were found.
        runJob(Dispatchers.Default) {
            val angles = mutableListOf<Double>()
            distances.forEach {
                angles.add(it.toDouble())
            }
            if (!clockwise) {
                angles.reverse()
            }
            val index = startEdgeIndex(angles)
            val p1 = shellRings[0][index]
            val p2 = shellRings[0][if (index == shellRings[0].size - 1) 0 else index + 1]
            val length = p1.distance(p2)
            val cosVal = (p2.x - p1.x) / length
            val sinVal = (p2.y - p1.y) / length
            headingDegrees = Math.toDegrees(atan2(sinVal, cosVal)).roundToInt()
            headingLive.postValue(headingDegrees)
            val rotated = rotateRings(shellRings, cosVal, sinVal)
            val trimmed = trimShell(rotated, angles)
            val restored = rotateRings(trimmed, cosVal, -sinVal)
            trimmedShell = restored[0]
            checkedShell = PointSimplifier.offsetPolygon(0.01, trimmedShell)
            if (list.isEmpty()) {
                return@runJob
            }
            // The list holds the same point objects as the caller's list, so the renumbered ids
            // are visible through both.
            val routes = mutableListOf<TrackPoint>()
            routes.addAll(list)
            var i = 0
            var id = 1
            // A spraying point starts a segment and the next point ends it. Ids are renumbered 1,
            // 2, 3, 4 in route order.
            while (i < routes.size) {
                if (routes[i].spraying) {
                    routes[i].segment = id
                    routes[i + 1].segment = id + 1
                    id += 2
                    i += 2
                    continue
                }
                i++
            }
            routeResult.postValue(routes)

            val segments = mutableListOf<RouteSegment>()
            var segId = 1
            var k = 0
            while (k < routes.size) {
                if (routes[k].spraying) {
                    val a = coordConverter.toLocalPoint(routes[k])
                    val b = coordConverter.toLocalPoint(routes[k + 1])
                    val seg = RouteSegment(IndexedPoint(a.x, a.y), IndexedPoint(b.x, b.y))
                    seg.start.index = segId
                    seg.end.index = segId + 1
                    segments.add(seg)
                    segId += 2
                    k += 2
                } else {
                    k++
                }
            }
            if (segments.isEmpty()) {
                return@runJob
            }
            // Everything is rotated so the first segment lies along +x, making parallel rows
            // differ only in y; the groups are rotated back afterwards.
            val a = segments[0].start
            val b = segments[0].end
            val dx = b.x - a.x
            val dy = b.y - a.y
            val segLength = a.distance(b)
            val segSin = dy / segLength
            val segCos = dx / segLength
            for (seg in segments) {
                val start = seg.start
                val end = seg.end
                seg.start = rotatePoint(start, segCos, segSin)
                seg.end = rotatePoint(end, segCos, segSin)
            }
            // 按行的纵坐标分组
            val groups = mutableListOf<MutableList<RouteSegment>>()
            // Segments sorted by y are grouped while their start y is within 0.5 of the first
            // segment of the current group.
            val sorted = segments.sortedBy { it.start.y }
            groups.add(mutableListOf(sorted[0]))
            for (n in 1 until sorted.size) {
                val seg = sorted[n]
                if (abs(groups[groups.lastIndex][0].start.y - seg.start.y) > 0.5) {
                    groups.add(mutableListOf(seg))
                } else {
                    groups[groups.lastIndex].add(seg)
                }
            }
            rotateEdges(groups, segCos, -segSin)
            edges.clear()
            edges.addAll(groups)
            complete()
        }
    }

    fun setBlock(block: List<LatLngAlt>, bars: List<List<LatLngAlt>>) {
        // shellRings[0] is the boundary. Later entries are obstacle rings, each grown by
        // barrierSafeDist and merged where they overlap.
        coordConverter.clearOrigin()
        // The rings are rebuilt from scratch; trimmedShell and checkedShell are not touched here
        // and are set by the next plan.
        shrunkRings.clear()
        routePoints.value = null
        shellRings.clear()
        shellRings.add(convertLatLngList(block, true))
        if (bars.isNotEmpty()) {
            val list = mutableListOf<List<Point2>>()
            for (bar in bars) {
                // Obstacles are converted with alwaysClockwise false, so only the boundary sets
                // the clockwise flag.
                list.add(zoomShell(convertLatLngList(bar, false), barrierSafeDist.toDouble()))
            }
            val merged = PolygonSplitter.unionRings(geometryFactory, list)
            shellRings.addAll(merged)
            for (ring in merged) {
                val shrink = PointSimplifier.offsetPolygon(-0.01, ring)
                shrunkRings.add(shrink)
            }
        }
    }

    /**
     * A planar route point. isEdge marks the point that starts a work step, and edgeIndex is its
     * segment endpoint id, or 0 on detour points.
     */
    private class EdgePoint(
        x: Double,
        y: Double,
        val isEdge: Boolean,
        val edgeIndex: Int
    ) : Point2(x, y)

    /**
     * A ring edge with its y range, precomputed for the scan sweep.
     */
    private class ScanEdge(val maxY: Double, val minY: Double, val line: Segment)

    /**
     * A point carrying the endpoint id assigned by numberSegments.
     */
    private class IndexedPoint(x: Double, y: Double) : Point2(x, y) {
        var index = 0
    }

    /**
     * Copies the given coordinates into new IndexedPoints, so moving a segment's endpoints never
     * changes the ring points it was built from.
     */
    private class RouteSegment(p1: Point2, p2: Point2) {
        var start = IndexedPoint(p1.x, p1.y)
        var end = IndexedPoint(p2.x, p2.y)
    }

    /**
     * Path cost together with the detour points, which exclude both ends.
     */
    private class PathDistance(val distance: Double, val path: List<Point2>)

    /**
     * A chaining choice. pt is the nearer endpoint, where the row is entered, and pt2 is where it
     * is left. line is the group that owns the segment, and index is the segment's position there
     * for removal.
     */
    private class RouteCandidate(
        val path: List<Point2>,
        val pt: IndexedPoint,
        val pt2: IndexedPoint,
        val line: MutableList<RouteSegment>,
        val distance: Double,
        val index: Int
    )
}
