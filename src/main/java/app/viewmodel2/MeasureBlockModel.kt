/*
 * Holds a field being measured on the map: an outer boundary in points, inner rings in rings (one
 * of them, current, is the ring being edited), and hexagon-shaped circles. Each edit changes these
 * lists, sets the matching LiveData and calls calcArea. calcArea copies the state on the calling
 * thread, then checks for self-crossing and computes the net area in mu on a one-thread
 * dispatcher, posting the area, a status and the calculate and undo flags. loadBlock or loadRings
 * fill the state once until resetState is called, and build turns the state back into a Block. The
 * hash taken at init, load and clear lets isModified tell whether anything has changed since.
 */
package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.GeoUtils
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.LatLngAlt
import app.data.HashUtils
import app.data.PointSimplifier
import app.geometry.Point2
import app.log.PathConverter
import app.log.formatPointString
import com.ixdenix.ags.model.Block
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.locationtech.jts.geom.GeometryFactory
import melnovo.PolygonSplitter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Public methods set LiveData.value directly, and LiveData only accepts that on the main thread,
 * so callers must stay on it. Only the calcArea results and build's block go out through
 * postValue.
 */
class MeasureBlockModel : ViewModel() {

    companion object

    /**
     * One shared projection for all local conversions: the 3.0 nearness checks, the area and the
     * self-crossing tests all run in its plane.
     */
    private val projector = GeoUtils.Projection()
    private val geometryFactory = GeometryFactory()
    /**
     * Takes at most one worker from Dispatchers.Default at a time, which is what keeps calcArea's
     * launches queued one after another.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val calcDispatcher = Dispatchers.Default.limitedParallelism(1)

    // Number of vertices used to approximate a circle (a hexagon)
    private val circleSegments = 6

    /**
     * Outer boundary vertices. build, buildHeight and createSnapshot always put this list first,
     * even when it is empty.
     */
    private val points = arrayListOf<LatLngAlt>()
    /**
     * Always one of the lists inside rings, never a copy, so adding to current also changes rings.
     * Whenever current is reassigned, currentIndex is set to match it.
     */
    private var current: MutableList<LatLngAlt> = arrayListOf()
    /**
     * In the shown code this never becomes empty. clear, both loaders and removeEmptyCurrentRing
     * each leave at least one list in it.
     */
    private val rings: MutableList<MutableList<LatLngAlt>> = mutableListOf(current)
    /**
     * Each entry is a six-vertex polygon from createCircle. calcArea counts it along with the
     * rings.
     */
    private val circles = arrayListOf<List<LatLngAlt>>()

    /**
     * saveSnapshot appends to this list, and nothing in this class removes from it.
     */
    private val history = arrayListOf<List<List<LatLngAlt>>>()

    /**
     * null when there is nothing to report, 1 when the current ring has points and nothing crosses
     * itself, and 0 when the boundary or the current ring crosses itself.
     */
    val calcStatusLive = MutableLiveData<Int?>()
    val modeLive = MutableLiveData<MeasureMode>()
    val areaLive = MutableLiveData<Double?>()
    val pointsLive = MutableLiveData<List<LatLngAlt>>()
    val ringsLive = MutableLiveData<List<List<LatLngAlt>>>()
    val circlesLive = MutableLiveData<List<List<LatLngAlt>>>()
    val pointSelectedLive = MutableLiveData<LatLngAlt?>()
    val canCalculateLive = MutableLiveData<Boolean>()
    val canUndoLive = MutableLiveData<Boolean>()
    val blockLive = MutableLiveData<Block>()
    val historyLive = MutableLiveData<List<List<List<LatLngAlt>>>>()

    /**
     * modeLive starts as BLOCK. selectRing switches it to BARRIER and selectCircle to POLE. CALIB
     * is never set in this class.
     */
    enum class MeasureMode { CALIB, BLOCK, BARRIER, POLE }

    /**
     * The circle that replaceCircle and removeCircle act on. After a removal it becomes
     * circles.size, one past the end, so a second removeCircle does nothing until addCircle or
     * selectCircle moves it.
     */
    var circleIndex = 0
        private set
    var currentIndex = 0
        private set
    private var createTime = 0L
    private var loaded = false
    private var pointSelected: LatLngAlt? = null

    /**
     * MD5 of the geometry at the last init, load or clear, which isModified compares against.
     */
    private var geometryHash: String
    // Hash of the currently edited ring list
    private var boundary: Int
    /**
     * isAtPointLimit checks the boundary and the current ring against this value. It is 1000
     * unless setMaxPoints changes it.
     */
    private var maxPoints: Int

    init {
        canCalculateLive.value = false
        canUndoLive.value = false
        // At this point all lists are empty, so isModified stays false until something is added.
        geometryHash = computeHash()
        boundary = current.hashCode()
        modeLive.value = MeasureMode.BLOCK
        maxPoints = 1000
    }

    // Approximates a circle by polygon vertices around the center
    private fun createCircle(center: LatLngAlt, radius: Double): List<LatLngAlt> {
        // The projection is centred on the given point, so each vertex is an offset of radius from
        // that centre in the local plane.
        val localProjector = GeoUtils.Projection(center.lat, center.lon)
        val cir = arrayListOf<LatLngAlt>()
        var angle = 0.0

        for (i in 0 until circleSegments) {
            val latLngPoint = localProjector.toGeo(cos(angle) * radius, sin(angle) * radius)
            // Keep the center's altitude
            cir.add(LatLngAlt(latLngPoint.lat, latLngPoint.lon, center.height))
            // The step is fixed at PI / 3, so the loop closes the circle only while circleSegments
            // is 6. For example, i = 0 gives (radius, 0) and i = 1 gives (radius / 2, about 0.866
            // * radius).
            angle += PI / 3
        }
        return cir
    }

    /**
     * Returns the heights in vertex order, so buildHeight's arrays line up with build's vertex
     * arrays.
     */
    private fun extractAltitudes(data: List<LatLngAlt>): DoubleArray {
        val heights = DoubleArray(data.size)
        val size = data.size
        for (i in 0..<size) {
            heights[i] = data[i].height
        }
        return heights
    }

    private fun calcArea() {
        val boundaryCoordinates = ArrayList<Point2>()
        val currentCoordinates = ArrayList<Point2>()

        projector.toLocalList(points, boundaryCoordinates)
        projector.toLocalList(current, currentCoordinates)

        var calcStatus: Int? = null
        // The boundary and the current ring are projected, and the other rings, the circles and
        // the counts copied, before the launch, as the main thread goes on editing them. Results
        // go back through postValue, one calculation at a time and in order.
        val ringCopies = rings.map { it.toList() }
        val circleCopies = circles.toList()
        val pointCount = points.size
        val currentSize = current.size
        val currentIsLast = currentIndex == rings.lastIndex
        GlobalScope.launch(calcDispatcher) {
            // A ring of 2 points or fewer cannot cross itself, so it counts as not crossing.
            val currentIntersects = if (currentCoordinates.size > 2) {
                PointSimplifier.hasSelfIntersection(currentCoordinates, true)
            } else {
                false
            }
            var area: Double? = null
            val boundaryIntersects: Boolean
            // With fewer than 3 boundary points, area stays null and the UI gets null rather than
            // 0.
            if (boundaryCoordinates.size > 2) {
                boundaryIntersects = PointSimplifier.hasSelfIntersection(boundaryCoordinates, true)
                if (!boundaryIntersects && !currentIntersects) {
                    // The boundary goes first, followed by every stored ring of 3 or more points,
                    // the current ring once it has 3 or more points, and each circle.
                    val polyList = mutableListOf<List<Point2>>(boundaryCoordinates)

                    for (ring in ringCopies) {
                        if (ring.size >= 3) {
                            val holeCoords = ArrayList<Point2>()
                            projector.toLocalList(ring, holeCoords)
                            polyList.add(holeCoords)
                        }
                    }

                    if (currentCoordinates.size > 2) {
                        polyList.add(currentCoordinates)
                    }

                    for (circleLatLng in circleCopies) {
                        val circleCoords = ArrayList<Point2>()
                        projector.toLocalList(circleLatLng, circleCoords)
                        polyList.add(circleCoords)
                    }

                    // Square metres to mu
                    area = PolygonSplitter.netArea(geometryFactory, polyList) / 666.6667
                }
            } else {
                boundaryIntersects = false
            }
            areaLive.postValue(area)

            if (!boundaryIntersects && !currentIntersects) {
                // A clean check with an empty current ring leaves the status null, not 1.
                if (currentSize > 0) calcStatus = 1
            } else {
                calcStatus = 0
            }

            // True only for a boundary of 3 or more points with no ring being drawn and nothing
            // crossing itself. For example, 4 boundary points and an empty current ring give true.
            canCalculateLive.postValue(pointCount > 2 && currentSize == 0 && !boundaryIntersects && !currentIntersects)
            // Allowed when the empty current ring is not the last ring, or when the current ring
            // has 3 or more points, and only if it does not cross itself. A current ring of 1 or 2
            // points therefore blocks undo.
            canUndoLive.postValue(((currentSize == 0 && !currentIsLast) || currentSize > 2) && !currentIntersects)
            calcStatusLive.postValue(calcStatus)
        }
    }

    /**
     * Joins the formatted points of the boundary, then the rings, then the circles, then the
     * selected point, so changing any coordinate or the order of any list changes the hash.
     */
    private fun computeHash(): String {
        val stringBuilder = StringBuilder()
        points.forEach { stringBuilder.append(it.formatPointString()) }
        rings.forEach { ring -> ring.forEach { stringBuilder.append(it.formatPointString()) } }
        circles.forEach { circle -> circle.forEach { stringBuilder.append(it.formatPointString()) } }
        pointSelected?.let { stringBuilder.append(it.formatPointString()) }
        return HashUtils.md5HexOfString(stringBuilder.toString())
    }

    /**
     * After the drop, editing moves to the last ring, whichever ring was emptied. The single
     * remaining ring is kept even when it is empty.
     */
    private fun removeEmptyCurrentRing() {
        // Only remove if it's not the only ring left
        if (current.isEmpty() && rings.size > 1) {
            rings.remove(current)
            current = rings.last()
            currentIndex = rings.lastIndex
        }
    }

    fun getCircle(index: Int): List<LatLngAlt>? {
        return if (circles.size > index) circles[index] else null
    }

    /** Forgets the loaded block, so the next load applies and a new block takes the current time. */
    fun resetState() {
        loaded = false
        createTime = 0L
    }

    /**
     * Empties current in place and makes it the only ring again. Re-hashing means isModified reads
     * false afterwards.
     */
    fun clear() {
        points.clear()
        current.clear()
        rings.clear()
        rings.add(current)
        circles.clear()
        pointSelected = null
        geometryHash = computeHash()
        boundary = current.hashCode()

        pointsLive.value = points
        ringsLive.value = rings
        pointSelectedLive.value = null
        canCalculateLive.value = false
        canUndoLive.value = false
        areaLive.value = null
        calcStatusLive.value = null
    }

    fun getCurrentRingPointLatLngAlt(i: Int): LatLngAlt? {
        return if (current.size > i) current[i] else null
    }

    /**
     * Runs once until resetState. For example, 3 loops become the boundary, 2 stored rings and a
     * fresh empty ring as current, giving currentIndex 2. The area is taken from the block rather
     * than recomputed, and canCalculate is set to true.
     */
    fun loadBlock(block: Block) {
        if (loaded) return
        loaded = true

        createTime = block.createTime
        // The first loop is the boundary, the rest are rings
        PathConverter.toPairedVertexLists(block.boundary, block.altitude).let { loops ->
            if (loops.isNotEmpty()) {
                points.addAll(loops[0])
                rings.clear()
                for (i in 1 until loops.size) {
                    val ring = arrayListOf<LatLngAlt>()
                    ring.addAll(loops[i])
                    rings.add(ring)
                }
                current = arrayListOf()
                rings.add(current)
            }
        }
        PathConverter.toVertexTriples(block.calibPoints).let {
            // Only the first calibration triple is kept as the selected point.
            pointSelected = if (it.isEmpty()) null else it[0]
        }

        currentIndex = rings.lastIndex
        geometryHash = computeHash()
        boundary = current.hashCode()

        areaLive.value = block.area.toDouble()
        canCalculateLive.value = true
        canUndoLive.value = false
        pointSelectedLive.value = pointSelected
        pointsLive.value = points
    }

    /**
     * Unlike loadBlock, the last loaded ring becomes current and no empty ring is appended. For
     * example, 2 lists give a boundary and one ring, with currentIndex 0.
     */
    fun loadRings(boundary: List<List<LatLng2>>?, altitudes: Array<out DoubleArray?>?) {
        if (loaded) return
        loaded = true
        // loaded is already true here, so a null boundary still blocks later loads until
        // resetState.
        if (boundary == null) return

        if (boundary.isNotEmpty()) {
            points.addAll(PathConverter.toVertices(boundary[0], altitudes?.get(0)))
            rings.clear()
            for (i in 1 until boundary.size) {
                val ring = arrayListOf<LatLngAlt>()
                ring.addAll(PathConverter.toVertices(boundary[i], altitudes?.get(i)))
                rings.add(ring)
            }
        }
        if (rings.isNotEmpty()) {
            currentIndex = rings.lastIndex
            current = rings.last()
        } else {
            currentIndex = 0
            rings.add(current)
        }
        calcArea()
        pointsLive.value = points
        ringsLive.value = rings
    }

    /**
     * Indexes outside the current ring are ignored. If the ring empties and other rings exist, it
     * is dropped and the last ring becomes current.
     */
    fun removeCurrentPoint(index: Int) {
        if (current.size > index) {
            current.removeAt(index)
            removeEmptyCurrentRing()
            ringsLive.value = rings
            calcArea()
        }
    }

    fun isModified(): Boolean {
        val newHash = computeHash()
        return newHash != geometryHash
    }

    fun getBoundaryPoint(index: Int): LatLngAlt? {
        return if (points.size > index) points[index] else null
    }

    /**
     * Returns false and leaves the state unchanged when the new point lies within 3.0 of the last
     * boundary point in the projected plane.
     */
    fun addBoundaryPoint(pt: LatLngAlt): Boolean {
        // Skip points too close to the last one
        if (points.isNotEmpty() && projector.toLocalPoint(pt).distance(projector.toLocalPoint(points.last())) < 3.0) {
            return false
        }
        points.add(pt)
        pointsLive.value = points
        calcArea()
        return true
    }

    fun removeBoundaryPoint(index: Int) {
        if (points.size > index) {
            points.removeAt(index)
            pointsLive.value = points
            calcArea()
        }
    }

    fun removeCircle() {
        if (circles.size > circleIndex) {
            circles.removeAt(circleIndex)
            circleIndex = circles.size
            circlesLive.value = circles
            calcArea()
        }
    }

    fun setMaxPoints(max: Int) {
        maxPoints = max
    }

    /**
     * Refuses while the current ring has 1 or 2 points, so no ring is left too small to be a
     * polygon. A negative index picks the last ring.
     */
    fun selectRing(index: Int) {
        // The current ring must not be left with fewer than 3 points
        if (current.isNotEmpty() && current.size < 3) {
            return
        }

        currentIndex = if (index < 0) rings.lastIndex else index
        current = rings[currentIndex]
        boundary = current.hashCode()

        ringsLive.value = rings
        modeLive.value = MeasureMode.BARRIER
    }

    /**
     * The index is stored unchecked. It takes effect in replaceCircle and removeCircle.
     */
    fun selectCircle(index: Int) {
        circleIndex = index
        circlesLive.value = circles
        modeLive.value = MeasureMode.POLE
    }

    fun setSelectedPoint(pt: LatLngAlt) {
        pointSelected = pt
        pointSelectedLive.value = pt
    }

    /**
     * The area is the last value posted to areaLive, with 0 when there is none. The vertices go in
     * the order boundary, non-empty rings, then non-empty circles, the same order buildHeight
     * uses. For example, a boundary, an empty current ring and one circle give 2 vertex arrays and
     * 2 height arrays.
     */
    fun build(name: String, tool: Int, farmerName: String?, farmerPhone: String?): Block {
        val area = areaLive.value?.toFloat() ?: 0f
        val altitudesSelected: DoubleArray = if (pointSelected == null) DoubleArray(0) else PathConverter.flattenVertices(listOf(pointSelected!!))
        val verticesAll = arrayListOf<DoubleArray>()
        verticesAll.add(PathConverter.flattenPoints(points))
        for (ring in rings) {
            if (ring.isNotEmpty()) verticesAll.add(PathConverter.flattenPoints(ring))
        }
        for (ring in circles) {
            if (ring.isNotEmpty()) verticesAll.add(PathConverter.flattenPoints(ring))
        }
        val altitudes = buildHeight()
        val block = Block(Block.TYPE_BLOCK, tool, name, verticesAll.toTypedArray(), altitudesSelected, area, DroneModel.currentGroupId, farmerName, farmerPhone, altitudes)
        // A loaded block keeps its creation time, while a new one is stamped now.
        block.createTime = if (createTime <= 0L) System.currentTimeMillis() else createTime
        blockLive.postValue(block)
        return block
    }

    /**
     * Needs the current ring to have 3 or more points. It reuses the first empty ring if there is
     * one, otherwise it appends a new ring.
     */
    fun selectEmptyRing() {
        // The current ring needs at least 3 points before starting another one
        if (current.size < 3) {
            return
        }
        var foundEmpty = false
        for ((index, r) in rings.withIndex()) {
            if (r.isEmpty()) {
                current = r
                currentIndex = index
                foundEmpty = true
                break
            }
        }
        if (!foundEmpty) {
            // No empty ring found, add a new one
            current = arrayListOf()
            rings.add(current)
            currentIndex = rings.lastIndex
        }
        boundary = current.hashCode()
        ringsLive.value = rings
        calcArea()
    }

    fun saveSnapshot() {
        history.add(createSnapshot())
        // Posts the same history list each time, not a copy.
        historyLive.postValue(history)
    }

    fun addCircle(pt: LatLngAlt, radius: Double): Boolean {
        val circle: List<LatLngAlt> = createCircle(pt, radius)
        circles.add(circle)
        circleIndex = circles.size - 1
        circlesLive.value = circles
        calcArea()
        return true
    }

    /**
     * Builds new lists that hold the same point objects, with empty rings and circles left out.
     */
    fun createSnapshot(): List<List<LatLngAlt>> {
        val list = arrayListOf<List<LatLngAlt>>()
        list.add(copyPoints(points))
        rings.forEach { ring -> if (ring.isNotEmpty()) list.add(copyPoints(ring)) }
        circles.forEach { circle -> if (circle.isNotEmpty()) list.add(copyPoints(circle)) }
        return list
    }

    fun buildHeight(): Array<DoubleArray> {
        val list = arrayListOf<DoubleArray>()
        list.add(extractAltitudes(points))
        rings.forEach { ring -> if (ring.isNotEmpty()) list.add(extractAltitudes(ring)) }
        circles.forEach { circle -> if (circle.isNotEmpty()) list.add(extractAltitudes(circle)) }
        return list.toTypedArray()
    }

    /**
     * Drops the last vertex of the current ring, and the ring itself if that empties it. The area
     * is recalculated even when nothing was removed.
     */
    fun normalizeCurrentRing() {
        if (current.isNotEmpty()) {
            current.removeAt(current.lastIndex)
            removeEmptyCurrentRing()
            ringsLive.value = rings
        }
        calcArea()
    }

    fun normalizeBoundary() {
        if (points.isNotEmpty()) {
            points.removeAt(points.lastIndex)
            pointsLive.value = points
        }
        calcArea()
    }

    fun clearSelectedPoint() {
        pointSelected = null
        pointSelectedLive.value = null
    }

    /**
     * The nearness check compares against the vertex before index, and only when index is 2 or
     * more. For example, index 1 gives lastIndex 0, so no check runs. Indexes past the end are
     * ignored.
     */
    fun setCurrentPoint(index: Int, pt: LatLngAlt) {
        if (current.size > 1) {
            val lastIndex = index - 1
            if (lastIndex > 0 && projector.toLocalPoint(pt).distance(projector.toLocalPoint(current[lastIndex])) < 3.0) {
                return
            }
        }
        if (current.size > index) {
            current[index] = pt
            ringsLive.value = rings
            calcArea()
        }
    }

    /**
     * The nearness check against the previous boundary vertex runs only for index 2 and up, and
     * only while the current ring holds 2 or more points.
     */
    fun setPointAt(index: Int, pt: LatLngAlt) {
        if (current.size > 1) {
            val lastIndex = index - 1
            if (lastIndex > 0 && projector.toLocalPoint(pt).distance(projector.toLocalPoint(points[lastIndex])) < 3.0) {
                return
            }
        }
        if (points.size > index) {
            points[index] = pt
            pointsLive.value = points
            calcArea()
        }
    }

    /**
     * Returns false when the point lies within 3.0 of the current ring's last point, the same
     * limit that addBoundaryPoint uses.
     */
    fun addCurrentPoint(pt: LatLngAlt): Boolean {
        // Skip points too close to the last one of the current ring
        if (current.isNotEmpty() && projector.toLocalPoint(pt).distance(projector.toLocalPoint(current.last())) < 3.0) {
            return false
        }
        current.add(pt)
        ringsLive.value = rings
        calcArea()
        return true
    }

    fun replaceCircle(index: Int, pt: LatLngAlt, radiusM: Double) {
        // The new hexagon goes at circleIndex.
        circles[circleIndex] = createCircle(pt, radiusM)
        circlesLive.value = circles
        calcArea()
    }

    /**
     * True once either the boundary or the current ring reaches maxPoints. Other rings are not
     * counted.
     */
    fun isAtPointLimit(): Boolean {
        return points.size >= maxPoints || current.size >= maxPoints
    }

    private fun copyPoints(list: List<LatLngAlt>): ArrayList<LatLngAlt> {
        val newList = arrayListOf<LatLngAlt>()
        newList.addAll(list)
        return newList
    }
}
