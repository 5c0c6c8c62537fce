/*
 * Splits a polygon, given as an outer ring followed by hole rings, along a chord, and converts
 * between these point lists and JTS geometries for hole subtraction, union, net area and
 * simplification. splitPolygon cuts the outer ring into sections wherever it meets the chord.
 * trimPoints sorts those crossings along the chord into pairs, and each section closed by a pair
 * becomes a piece with holes subtracted by subtractPolygons. splitRing and splitAlongSegment build
 * a path between chord ends from ring vertices, using quickhull-style recursion in buildChain and
 * re-entering splitRing through insertCrossings. The object keeps no state between calls.
 */
package melnovo

import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.data.PointSimplifier
import app.geometry.Point2
import app.geometry.Polygon2
import app.geometry.Segment
import java.util.Comparator
import kotlin.math.abs
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

object PolygonSplitter {
    /**
     * Holds a copy of a point's coordinates plus an index, which is a ring vertex position or,
     * with bit 0x40000000 set, a point on the chord.
     */
    private class IndexedPoint(point: Point2, val index: Int) : Point2(point.x, point.y)

    /**
     * A direction of -1 negates each x before comparing, which reverses the order; x values 1 and
     * 3 compare as -1 and -3, so 3 comes first.
     */
    private class XOrderComparator(private val direction: Int) : Comparator<IndexedPoint> {
        override fun compare(o1: IndexedPoint, o2: IndexedPoint): Int =
            compareValues(direction * o1.x, direction * o2.x)
    }

    private class YOrderComparator(private val direction: Int) : Comparator<IndexedPoint> {
        override fun compare(o1: IndexedPoint, o2: IndexedPoint): Int =
            compareValues(direction * o1.y, direction * o2.y)
    }

    /**
     * cross is 0 when the vertex did not change side, +1 when it did and the check-ring edge
     * ending at it meets the chord segment, and -1 when it changed but that edge misses the chord.
     * cross is mutable because vertex 0 is re-evaluated after the walk.
     */
    private data class PointProp(
        val index: Int,
        val side: Side,
        val convex: Boolean,
        var cross: Int
    )

    /**
     * Closes the ring by repeating the first coordinate, as a JTS ring requires, and turns any
     * exception from createPolygon into null, so callers must treat null as an unusable ring.
     */
    fun toPolygon(factory: GeometryFactory, poly: List<Point2>): Polygon? {
        // Build the polygon
        val coordinates = arrayOfNulls<Coordinate>(poly.size + 1)
        var p = 0
        for (pt in poly)
            coordinates[p++] = Coordinate(pt.x, pt.y)
        coordinates[p] = coordinates[0]

        var par: Polygon? = null
        try {
            par = factory.createPolygon(coordinates)
        } catch (e: Exception) {
        }
        return par
    }

    /**
     * With holes and a convertible ring, subtracts each hole in turn and returns one ring list,
     * exterior first, per resulting polygon; other geometry types yield nothing. With no holes, or
     * a ring JTS rejects, returns the ring unchanged as a one-ring piece.
     */
    private fun subtractPolygons(factory: GeometryFactory, ring: List<IndexedPoint>, holes: List<Polygon>): List<List<List<Point2>>> {
        if (!holes.isEmpty()) {
            val poly = toPolygon(factory, ring)
            if (poly != null) {
                var result1: Geometry = poly
                for (p in holes)
                    result1 = result1.difference(p)

                return if (result1 is Polygon)
                    listOf(polygonToRings(result1))
                else if (result1 is MultiPolygon) {
                    val result2 = ArrayList<List<List<Point2>>>()
                    val nPolygons = result1.numGeometries
                    for (k in 0 until nPolygons) {
                        val p = result1.getGeometryN(k)
                        if (p is Polygon)
                            result2.add(polygonToRings(p))
                    }
                    result2
                } else
                    emptyList()
            }
        }

        return listOf(listOf(ring))
    }

    // True when both points fall in the same consecutive pair of pts.
    private fun samePair(
        first: IndexedPoint,
        second: IndexedPoint,
        pts: List<IndexedPoint>
    ): Boolean {
        val ifirst = pts.indexOf(first)
        val isecond = pts.indexOf(second)
        // Integer division maps positions 0 and 1 to pair 0 and positions 2 and 3 to pair 1, so
        // positions 2 and 3 match but 1 and 2 do not; crossings are expected in trimPoints' sorted
        // order.
        return ifirst / 2 == isecond / 2
    }

    private fun findByIndex(list: List<IndexedPoint>, v: Int): IndexedPoint? {
        for (p in list) {
            if (p.index == v)
                return p
        }
        return null
    }

    private fun findEqualPoint(
        list: List<IndexedPoint>,
        v: Point2
    ): IndexedPoint? {
        for (p in list) {
            if (v == p) {
                return p
            }
        }
        return null
    }

    /**
     * The test uses cross rather than a dot product, and a result of exactly 0.0 also returns
     * true.
     */
    fun isDotNonPositive(v1: Point2, v2: Point2): Boolean =
        v1.cross(v2) <= 0.0

    /**
     * splitRing stores this result as a vertex's convex flag and drops flagged vertices once no -1
     * crossing remains.
     */
    fun makesReversal(p0: Point2, p: Point2, p1: Point2): Boolean {
        val v1 = Point2.difference(p, p0)
        val v2 = Point2.difference(p1, p)
        return isDotNonPositive(v1, v2)
    }

    // Side of the last point, walking the ring backwards, that is not on the line.
    private fun sideOfPoints(segment: Segment, points: List<Point2>): Side {
        // Walking backwards finds the ring's last off-line vertex, the side that cyclically
        // precedes vertex 0, so the callers seed their previous side with it. An empty list, or
        // points all on the line, gives NONE.
        for (p in points.reversed()) {
            val o = orientation(segment.start, segment.end, p)
            if (o != Side.NONE)
                return o
        }
        return Side.NONE
    }

    /**
     * Compute which side of the directed line [p1, p2] the
     * specified point q is on.
     *
     * @param p1 start of the directed line
     * @param p2 end of the directed line
     * @param q the point to test.
     * @return one of the values {NONE, LEFT, RIGHT}
     */
    private fun orientation(p1: Point2, p2: Point2, q: Point2): Side {
        // The expression is twice the signed area of triangle p1, p2, q. For p1 (0,0), p2 (1,0)
        // and q (0,1) it is 1, which gives LEFT; q (0,-1) gives -1, which gives RIGHT. The 1e-8
        // band is absolute, not scaled by segment length.
        val sign =
            p1.x * p2.y - p1.y * p2.x + p2.x * q.y - p2.y * q.x + q.x * p1.y - q.y * p1.x

        if (sign > 1e-8)
            return Side.LEFT

        if (sign < -1e-8)
            return Side.RIGHT

        return Side.NONE
    }

    enum class Side {
        NONE, LEFT, RIGHT
    }

    /**
     * Returns a shared chord endpoint directly, with p1 winning if both ends match; otherwise
     * defers to intersectSegment, whose null callers read as no intersection.
     */
    private fun intersectionPoint(p1: Point2, p2: Point2, segment: Segment): Point2? {
        if (p1 == segment.start || p1 == segment.end)
            return p1
        if (p2 == segment.start || p2 == segment.end)
            return p2
        return segment.intersectSegment(Segment(p1, p2))
    }

    /**
     * Starts with the closing edge from last to first and stops at the first non-null
     * intersection; last() throws on an empty ring.
     */
    fun intersectsRing(poly: List<Point2>, ls: Segment): Boolean {
        var p1 = poly.last()
        for (p2 in poly) {
            val lsRing = Segment(p1, p2)
            val ip = lsRing.intersectSegment(ls)
            if (ip != null)
                return true
            p1 = p2
        }
        return false
    }

    /**
     * Walks p1, then pts, then p2, and puts the splitRing points for each leg that meets checkRing
     * before that leg's end point; p1 and p2 themselves are left out of the result.
     */
    private fun insertCrossings(
        p1: Point2,
        p2: Point2,
        ring: List<Point2>,
        checkRing: List<Point2>,
        pts: List<Point2>
    ): MutableList<Point2> {
        val result = ArrayList<Point2>()

        var pprev = p1
        for (p in pts) {
            if (intersectsRing(checkRing, Segment(pprev, p))) {
                val splits = splitRing(ring, checkRing, pprev, p)
                result.addAll(splits)
            }
            result.add(p)
            pprev = p
        }
        if (intersectsRing(checkRing, Segment(pprev, p2))) {
            val splits = splitRing(ring, checkRing, pprev, p2)
            result.addAll(splits)
        }
        return result
    }

    /**
     * Drops JTS's repeated closing coordinate and simplifies with a fixed 1e-2 tolerance in
     * coordinate units, so the returned rings are open.
     */
    private fun toSimplifiedRing(coordinates: Array<Coordinate>): List<Point2> {
        // Simplify the result a bit to avoid rounding errors
        val ringTmp = ArrayList<Point2>()
        val nRing = coordinates.size - 1
        for (i in 0 until nRing) {
            val p = coordinates[i]
            ringTmp.add(Point2(p.x, p.y))
        }
        return simplify(ringTmp, 1e-2)
    }

    fun polygonToRings(p: Polygon): List<List<Point2>> {
        // Exterior ring first, then the holes
        val ring = p.exteriorRing
        val exCoordinates = ring.coordinates
        val shellTmp = toSimplifiedRing(exCoordinates)

        val shells = mutableListOf<List<Point2>>(shellTmp)
        val nHoles = p.numInteriorRing
        for (i in 0 until nHoles) {
            val hole = p.getInteriorRingN(i)
            val coordinates = hole.coordinates
            shells.add(toSimplifiedRing(coordinates))
        }

        return shells
    }

    /**
     * checkRing is indexed with ring's positions, so it needs at least ring.size points. Vertices
     * are classified, runs holding a -1 are pruned, then convex-flagged vertices go, and the
     * survivors, in ring order, go to splitAlongSegment.
     */
    fun splitRing(
        ring: List<Point2>,
        checkRing: List<Point2>,
        p1: Point2,
        p2: Point2
    ): List<Point2> {
        val o = Segment(p1, p2)
        val pointProps = ArrayList<PointProp>()

        /*
		 * Classify every point of the ring by its side of the chord, whether
		 * it makes a reversal, and whether the chord crosses the check ring
		 * right before it.
		 */

        var previous = sideOfPoints(o, ring)

        // previous changes only when a vertex lies on the other side, so it always holds the
        // latest off-line side seen; neighbours wrap around the ring.
        var index = 0
        for (p in ring) {
            val prevIndex = if (index == 0) ring.lastIndex else index - 1
            val nextIndex = if (index == ring.lastIndex) 0 else index + 1
            val isCovex = makesReversal(ring[prevIndex], p, ring[nextIndex])
            val side = orientation(p1, p2, p)
            var cross = 0
            // A side change means the chord's line passes between this vertex and the previous
            // off-line one; the check-ring edge decides +1 or -1.
            if (side != Side.NONE && previous != side) {
                cross =
                    if (intersectionPoint(checkRing[prevIndex], checkRing[index], o) == null) -1 else 1
                previous = side
            }

            pointProps.add(
                PointProp(
                    index++,
                    side,
                    isCovex,
                    cross
                )
            )
        }

        // Vertex 0 is re-evaluated against the side left by the full walk, this time using the
        // edge from checkRing.last() to checkRing[0].
        if (pointProps[0].side != Side.NONE && previous != pointProps[0].side) {
            pointProps[0].cross =
                if (intersectionPoint(checkRing.last(), checkRing[0], o) == null) -1 else 1
        }

        // Each pass starts at the first -1 and deletes the surrounding run of 0 and -1 entries up
        // to the +1 entries on both sides, wrapping around. For crosses [0,+1,0,-1,0,+1,0] it
        // starts at position 3: going forward it removes the -1 and the following 0, and going
        // back it removes position 2, leaving [0,+1,+1,0]. With no +1 present the list empties.
        while (!pointProps.isEmpty()) {

            var existsInternal = false
            var index1 = 0
            for (pp1 in pointProps) {
                if (pp1.cross == -1) {
                    existsInternal = true
                    break
                }
                index1++
            }

            if (existsInternal) {
                // Remove points until the next one after an external point
                while (!pointProps.isEmpty()) {
                    index1 %= pointProps.size
                    val cross = pointProps[index1].cross

                    if (cross == +1)
                        break

                    if (cross == -1 || cross == 0)
                        pointProps.removeAt(index1)
                }

                // Remove all points until the previous one after an external point
                while (!pointProps.isEmpty()) {
                    // Each removal below index1 shifts the +1 entry down by one, so index1 is
                    // decremented to keep pointing at it.
                    val ind = if (index1 == 0) pointProps.lastIndex else index1 - 1
                    val cross2 = pointProps[ind].cross
                    if (cross2 == +1)
                        break
                    if (cross2 == -1 || cross2 == 0) {
                        pointProps.removeAt(ind)
                        if (index1 > 0)
                            index1--
                    }
                }
            } else {
                // Remove all convex points
                index = 0
                // Reached only when no -1 remains; the index advances only when nothing was
                // removed.
                while (index < pointProps.size) {
                    if (pointProps[index].convex)
                        pointProps.removeAt(index)
                    else index++
                }
                break
            }
        }

        if (pointProps.isEmpty())
            return emptyList()

        // Build a new point list
        val pts = ArrayList<Point2>()

        for (item in pointProps) {
            pts.add(ring[item.index])
        }

        return splitAlongSegment(o, pts, ring, checkRing)
    }

    /**
     * Partitions pts by their side of ls, dropping points on it. Builds a chain of farthest points
     * on each side, ordered from ls.start to ls.end, inserts the ring crossings, and returns the
     * shorter chain.
     */
    fun splitAlongSegment(
        ls: Segment,
        pts: List<Point2>,
        ring: List<Point2>,
        checkRing: List<Point2>
    ): List<Point2> {
        val c1 = ArrayList<Point2>()
        val c2 = ArrayList<Point2>()

        // Split the points using their orientatin with respect the cord

        var maxDist1 = 0.0
        var maxDistPoint1: Point2? = null
        var maxDist2 = 0.0
        var maxDistPoint2: Point2? = null
        // Points within the 1e-8 band of the line join neither side, and a farthest point needs a
        // distance above 0.0.
        for (p in pts) {
            val side = orientation(ls.start, ls.end, p)
            if (side == Side.LEFT) {
                c1.add(p)
                val dist = ls.distanceTo(p)

                if (dist > maxDist1) {
                    maxDist1 = dist
                    maxDistPoint1 = p
                }
            } else if (side == Side.RIGHT) {
                c2.add(p)
                val dist = ls.distanceTo(p)

                if (dist > maxDist2) {
                    maxDist2 = dist
                    maxDistPoint2 = p
                }
            }
        }

        var chain1: MutableList<Point2>? = null
        if (maxDistPoint1 != null) {

            /*
			 * If there was only one point on one side, it's the
			 * convex hull and there's no further processing.
			 */

            c1.remove(maxDistPoint1)
            chain1 = mutableListOf(maxDistPoint1)

            if (!c1.isEmpty()) {
                // Points beyond ls.start→maxDist go before it, and the returned count is the offset;
                // the rest go after it at offset + 1.
                val offset = buildChain(Segment(ls.start, maxDistPoint1), c1, Side.LEFT, chain1, 0)
                buildChain(Segment(maxDistPoint1, ls.end), c1, Side.LEFT, chain1, offset + 1)
            }
        }

        var chain2: MutableList<Point2>? = null
        if (maxDistPoint2 != null) {

            /*
			 * If there was only one point on one side, it's the
			 * convex hull and there's no further processing.
			 */

            c2.remove(maxDistPoint2)
            chain2 = mutableListOf(maxDistPoint2)

            if (!c2.isEmpty()) {
                val offset = buildChain(Segment(ls.start, maxDistPoint2), c2, Side.RIGHT, chain2, 0)
                buildChain(Segment(maxDistPoint2, ls.end), c2, Side.RIGHT, chain2, offset + 1)
            }
        }

        // 1e10 marks a side with no chain; the 1e9 test below tells real lengths from this marker.
        var d1 = 1e10
        var d2 = 1e10

        // Brutally compute the split lines by adding vertexes where
        // they split the original polygon.
        if (chain1 != null) {
            if (!chain1.isEmpty())
                chain1 = insertCrossings(ls.start, ls.end, ring, checkRing, chain1)
            d1 = chainLength(ls.start, ls.end, chain1)
        }

        if (chain2 != null) {
            if (!chain2.isEmpty())
                chain2 = insertCrossings(ls.start, ls.end, ring, checkRing, chain2)
            d2 = chainLength(ls.start, ls.end, chain2)
        }

        // The shorter chain wins, and chain1 wins ties. d1 3.0 and d2 1e10 give chain1, d1 1e10
        // and d2 2.5 give chain2, and both markers give an empty list.
        var ringSplit = if (d1 < 1e9 || d2 < 1e9) {
            // choose the shortest splitline
            if (d1 > d2) chain2!! else chain1!!
        } else emptyList()
        return ringSplit
    }

    /**
     * Takes the point farthest from seg among those strictly on side, inserts it at index,
     * recurses before it on seg.start to that point and after it on that point to seg.end, and
     * returns the insert count. If the first recursion adds 2 points, the farthest point moves to
     * index + 2 and the second recursion starts at index + 3.
     */
    private fun buildChain(
        seg: Segment,
        points: List<Point2>,
        side: Side,
        chain: MutableList<Point2>,
        index: Int
    ): Int {
        var distMax = 0.0
        var maxPoint: Point2? = null
        val subPoints = ArrayList<Point2>()
        for (p in points) {
            val o = orientation(seg.start, seg.end, p)
            if (o == side) {
                subPoints.add(p)

                val dist = seg.distanceTo(p)

                if (dist > distMax) {
                    distMax = dist
                    maxPoint = p
                }
            }
        }

        if (subPoints.isEmpty() || maxPoint == null)
            return 0

        subPoints.remove(maxPoint)
        chain.add(index, maxPoint)
        var count = 1
        if (!subPoints.isEmpty()) {
            var offs = buildChain(Segment(seg.start, maxPoint!!), subPoints, side, chain, index)
            count += offs
            offs = buildChain(Segment(maxPoint, seg.end), subPoints, side, chain, index + offs + 1)
            count += offs
        }

        return count
    }

    /**
     * Sums the legs from o through pts to e; o (0,0), e (2,0) and pts [(1,0)] give 1 + 1 = 2, and
     * an empty pts gives the distance from o to e.
     */
    fun chainLength(o: Point2, e: Point2, pts: List<Point2>): Double {
        var p = o
        var d = 0.0
        for (pt in pts) {
            d += p.distance(pt)
            p = pt
        }
        return d + p.distance(e)
    }

    /**
     * Adds each chord end that is a ring vertex twice, unless an equal point is present. Fewer
     * than two entries clears the list and returns true, which also tells splitPolygon to rejoin
     * sections.
     */
    private fun trimPoints(
        p1: Point2,
        p2: Point2,
        holeIntersections: MutableList<IndexedPoint>,
        adjIntersections: List<IndexedPoint>,
        poly: Polygon2
    ): Boolean {
        for (p in adjIntersections) {
            if (findEqualPoint(holeIntersections, p) == null) {
                holeIntersections.add(p)
                holeIntersections.add(p)
            }
        }

        if (holeIntersections.size < 2) {
            holeIntersections.clear()
            return true
        }

        var modified = false

        // The chord's dominant axis picks the sort key and its sign the order, running from p1
        // toward p2; p1 (5,0) and p2 (0,1) give dx -5 and dy 1, so the points sort by descending
        // x.
        val dx = p2.x - p1.x
        val dy = p2.y - p1.y

        // Sort the intersecting holes along the split line
        if (abs(dx) > abs(dy)) {
            val direction = if (dx > 0) +1 else -1
            if (holeIntersections.size > 1)
                holeIntersections.sortWith(XOrderComparator(direction))
        } else {
            val direction = if (dy > 0) +1 else -1
            if (holeIntersections.size > 1)
                holeIntersections.sortWith(YOrderComparator(direction))
        }

        // Remove the first point if it has the same index as the next
        // or if the middle point of the segment it spans is outside
        // of the polygon.
        if (holeIntersections[0].index == holeIntersections[1].index ||
            !poly.contains(Point2.sum(holeIntersections[0], holeIntersections[1]).divide(2.0))
        ) {
            // Equal indices mean a doubled chord end, and an outside midpoint means the first span
            // does not run inside; dropping the first entry lets pairs (0,1), (2,3) be read as
            // spans.
            holeIntersections.removeAt(0)
            modified = true
        }

        // If the hole intersections are odd, remove the last one
        if (holeIntersections.size % 2 != 0) {
            // An odd leftover has no partner for samePair, so the last entry is dropped.
            holeIntersections.removeAt(holeIntersections.lastIndex)
            modified = true
        }

        return modified
    }

    /**
     * Split a polygon, given as its outer ring followed by its holes,
     * along the chord [p1, p2].
     */
    fun splitPolygon(
        factory: GeometryFactory,
        p1: Point2,
        p2: Point2,
        poly: List<List<Point2>>
    ): List<List<List<Point2>>> {
        // Vertices of the outer ring that coincide with the chord ends.
        // Indices with bit 0x40000000 set mark points on the chord.
        val endpointVertices = ArrayList<IndexedPoint>()
        // Only exact equality with a vertex counts, and p1 is tested before p2.
        var vertexIndex = 0
        for (p in poly[0]) {
            if (p1 == p)
                endpointVertices.add(IndexedPoint(p1, vertexIndex or 0x40000000))
            else if (p2 == p)
                endpointVertices.add(IndexedPoint(p2, vertexIndex or 0x40000000))
            vertexIndex++
        }

        val chord = Segment(p1, p2)
        val crossings = ArrayList<IndexedPoint>()
        val sections = ArrayList<MutableList<IndexedPoint>>()
        var section: MutableList<IndexedPoint> = ArrayList()
        val ring = poly[0]
        // prev starts at the last vertex, so the first edge examined is the closing edge into
        // vertex 0.
        var prev = ring.last()
        var previousSide = sideOfPoints(chord, poly[0])

        // Cut the outer ring into sections at every point on the chord
        var i = 0
        for (p in ring) {
            val flaggedIndex = i or 0x40000000
            // A chord-end vertex closes one section and opens the next, so both share it; it takes
            // no side, so previousSide stays unchanged.
            val endpoint = findByIndex(endpointVertices, flaggedIndex)
            if (endpoint != null) {
                section.add(endpoint)
                sections.add(section)
                section = mutableListOf(endpoint)
            } else {
                val side = orientation(p1, p2, p)
                // A crossing gets the flagged index of the vertex after it. One equal to a
                // chord-end vertex is only added to crossings, so trimPoints will not add it
                // twice, and that vertex does the splitting itself.
                if (side != Side.NONE && previousSide != side) {
                    val ip = intersectionPoint(prev, p, chord)
                    if (ip != null) {
                        val existing = findEqualPoint(endpointVertices, ip)
                        if (existing == null) {
                            val crossing = IndexedPoint(ip, flaggedIndex)
                            crossings.add(crossing)
                            section.add(crossing)
                            sections.add(section)
                            section = mutableListOf(crossing)
                        } else {
                            crossings.add(existing)
                        }
                    }
                    previousSide = side
                }
                section.add(IndexedPoint(p, i))
            }
            prev = p
            i++
        }
        sections.add(section)

        if (crossings.isEmpty())
            return listOf(poly)

        // Fewer than two crossings left after pairing means there is no span inside the polygon to
        // cut along.
        val modified = trimPoints(p1, p2, crossings, endpointVertices, Polygon2(poly[0]))
        if (crossings.size < 2)
            return listOf(poly)

        // Join sections separated by a dropped crossing
        if (modified) {
            var k = 0
            while (k < sections.size && sections.size > 1) {
                val current = sections[k]
                val last = current.last()
                // A section ending at a crossing that trimPoints dropped loses that point, as does
                // the next section's start, and the two are joined, wrapping to section 0; k stays
                // put so the merged section is checked again.
                if ((last.index and 0x40000000) != 0 && crossings.indexOf(last) < 0) {
                    current.removeAt(current.lastIndex)
                    var next = k + 1
                    if (next == sections.size)
                        next = 0
                    val nextSection = sections[next]
                    nextSection.removeAt(0)
                    current.addAll(nextSection)
                    sections.removeAt(next)
                    continue
                }
                k++
            }
        }

        val result = ArrayList<List<List<Point2>>>()

        // Build the holes polygon list
        val holes = ArrayList<Polygon>()
        var h = 0
        for (holeRing in poly) {
            if (h > 0) {
                val hole = toPolygon(factory, holeRing)
                if (hole != null)
                    holes.add(hole)
            }
            h++
        }

        // Extract every section closed by a pair of crossings
        var k = 0
        // A section whose flagged ends form one of trimPoints' pairs is closed by the chord and
        // emitted. Its neighbours then meet across that cut and are joined when both exist.
        // Whatever remains in sections[0] becomes the last piece.
        while (sections.size > 1) {
            val current = sections[k]
            if (current.size > 1 && (current.first().index and 0x40000000) != 0 &&
                (current.last().index and 0x40000000) != 0
            ) {
                if (samePair(current.first(), current.last(), crossings)) {
                    result.addAll(subtractPolygons(factory, current, holes))
                    sections.removeAt(k)
                    if (k > 0 && k < sections.size) {
                        sections[k - 1].addAll(sections[k])
                        sections.removeAt(k)
                        k--
                    }
                    continue
                }
            }
            k++
        }

        result.addAll(subtractPolygons(factory, sections[0], holes))
        return result
    }

    private fun simplify(pts: List<Point2>, tolerance: Double): List<Point2> {
        val keep = PointSimplifier.simplifyIndices(pts, tolerance)
        val result = ArrayList<Point2>()
        for (k in keep) {
            result.add(pts[k])
        }
        return result
    }

    /**
     * Simplifies in the local projection and returns the original LatLng2 objects at the kept
     * indices, so toLocalList must yield one point per input, in order.
     */
    fun simplifyElements(ring: List<LatLng2>,
                         converter: Projection,
                         tolerance: Double): List<LatLng2> {
        val poly = ArrayList<Point2>()
        converter.toLocalList(ring, poly)
        val keep = PointSimplifier.simplifyIndices(poly, tolerance)
        val result = ArrayList<LatLng2>()
        for (k in keep) {
            result.add(ring[k])
        }
        return result
    }

    /**
     * Union a list of polygons
     */
    fun unionRings(
        factory: GeometryFactory,
        list: List<List<Point2>>
    ): List<List<Point2>> {
        val polygons = ArrayList<Polygon>()
        for (poly in list) {
            val jtsPoly = toPolygon(factory, poly)
            if (jtsPoly == null)
                return emptyList()
            polygons.add(jtsPoly)
        }

        val polygonTmp = polygons.toTypedArray()
        val multiPoly = MultiPolygon(polygonTmp, factory)

        val combined = multiPoly.union()

        // An equal part count is taken to mean that nothing merged, and the input is returned
        // unsimplified. Two disjoint squares come back as they are, while two overlapping ones
        // become one ring.
        if (combined.numGeometries == list.size)
            return list

        // Only exterior rings are kept, so holes in the union are dropped.
        return if (combined is Polygon)
            listOf(toSimplifiedRing(combined.exteriorRing.coordinates))
        else if (combined is MultiPolygon) {
            val rings = ArrayList<List<Point2>>()
            val nPolygons = combined.numGeometries
            for (k in 0 until nPolygons) {
                val p = combined.getGeometryN(k)
                if (p is Polygon) {
                    val coordinates = p.exteriorRing.coordinates
                    rings.add(toSimplifiedRing(coordinates))
                }
            }
            rings
        } else
            emptyList()

    }

    /**
     * Subtracts each hole that JTS accepts and returns 0.0 when the outer ring is rejected; an
     * empty block throws at block[0].
     */
    fun netArea(factory: GeometryFactory, block: List<List<Point2>>): Double {

        // Build the polygon
        val poly = toPolygon(factory, block[0])
        if (poly != null) {

            // Subtract the holes
            var i = 0
            var resGeom: Geometry = poly
            for (ring in block) {
                if (i > 0) {
                    val hole = toPolygon(factory, ring)
                    if (hole != null)
                        resGeom = resGeom.difference(hole)
                }
                i++
            }

            return resGeom.area
        }

        return 0.0
    }
}
