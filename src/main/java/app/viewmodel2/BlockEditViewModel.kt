/*
 * Holds a path of geographic points being edited, plus an optional calibration point, and
 * publishes both through LiveData for a view to observe. Each edit to the point list reposts the
 * list and calls updateResult. updateResult projects the points to planar coordinates and posts
 * the summed segment length and a validity flag. loadBlock or appendPoints seeds the model at most
 * once, and an MD5 signature taken after seeding lets isSignatureChanged detect later edits.
 * toBlock packs the current state into a Block.
 */
package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.GeoUtils.LatLngAlt
import app.data.GeoUtils.LatLng2 as GeoPoint
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.data.HashUtils
import app.geometry.Point2
import app.ids.SessionState
import app.log.PathConverter
import app.log.formatPointString
import com.ixdenix.ags.model.Block

class BlockEditViewModel : ViewModel() {

    enum class EditMode {
        CALIB,
        BLOCK
    }

    /**
     * Set by the first call to loadBlock or appendPoints; after that, both methods return without
     * touching state.
     */
    private var loaded = false
    private var calibPoint: LatLng2? = null
    private val points = ArrayList<LatLng2>()
    private val pointsLive = MutableLiveData<List<LatLng2>>()
    private val calibPointLive = MutableLiveData<LatLng2>()
    private val lengthLive = MutableLiveData<Double>()
    private val validLive = MutableLiveData<Boolean>()

    /**
     * Zero means no block was loaded, so toBlock stamps the current time instead.
     */
    private var createTime = 0L

    init {
        validLive.value = false
    }

    /**
     * Fewer than two points posts a null length and false. Otherwise projected points such as
     * (0,0), (3,4), (3,10) give 5 + 6 = 11. These use postValue, so observers get them after the
     * synchronous pointsLive update.
     */
    private fun updateResult() {
        if (points.size < 2) {
            lengthLive.postValue(null)
            validLive.postValue(false)
            return
        }
        val plainPoints = ArrayList<Point2>()
        calculator.toLocalList(points, plainPoints)
        var distance = 0.0
        for (i in 0 until points.size - 1) {
            distance += plainPoints[i].distance(plainPoints[i + 1])
        }
        lengthLive.postValue(distance)
        validLive.postValue(true)
    }

    fun setPoint(index: Int, p: LatLng2) {
        if (points.size > index) {
            points[index] = p
            // The same ArrayList instance is posted each time, so observers hold a live reference
            // to later mutations.
            pointsLive.value = points
            updateResult()
        }
    }

    fun setCalibPoint(p: LatLng2) {
        calibPoint = p
        calibPointLive.value = p
    }

    /**
     * A point closer than 3 projected units to the current last point is rejected, leaving the
     * list unchanged and returning false. The first point is always accepted.
     */
    fun addPoint(p: LatLng2): Boolean {
        if (points.size > 0) {
            val point = calculator.toLocalPoint(p)
            val anchor = calculator.toLocalPoint(points.last())
            if (point.distance(anchor) < 3) return false
        }
        points.add(p)
        pointsLive.value = points
        updateResult()
        return true;
    }

    fun removePoint(index: Int) {
        if (points.size > index) {
            points.removeAt(index)
            pointsLive.value = points
            updateResult()
        }
    }

    fun clear() {
        points.clear()
        calibPoint = null
        // Rebaselines the signature to the empty state, so a cleared model reports no change until
        // it is edited again.
        signatureAfterInit = computeSignature(null)
        pointsLive.value = points
        calibPointLive.value = null
        validLive.value = false
        updateResult()
    }

    fun getPoints(): List<GeoPoint> {
        return points
    }

    /**
     * A calibration point without altitude is widened with altitude 0.0; with no calibration
     * point, an empty array is used. A loaded block keeps its original createTime.
     */
    fun toBlock(name: String, tool: Int, farmerName: String?, farmerPhone: String?): Block {
        val featureMaps = if (null == calibPoint) {
            DoubleArray(0)
        } else {
            PathConverter.flattenVertices(listOf(calibPoint!!.let { it as? LatLngAlt ?: LatLngAlt(it.lat, it.lon, 0.0) }))
        }
        val block = Block(
            Block.TYPE_TRACK, tool, name, arrayOf(PathConverter.flattenPoints(points)),
            featureMaps, 0f, SessionState.currentGroupId(), farmerName, farmerPhone,
            getPointsArray()
        )
        block.createTime = if (createTime > 0) createTime else System.currentTimeMillis()
        return block
    }

    fun getPointsArray(): Array<DoubleArray> {
        // Points lacking altitude are widened with 0.0 before extraction.
        return arrayOf(PathConverter.extractThirds(points.map { it as? LatLngAlt ?: LatLngAlt(it.lat, it.lon, 0.0) })).asList().toTypedArray()
    }


    fun getPoint(index: Int): LatLng2? {
        return if (points.size > index) {
            points[index]
        } else null
    }

    fun clearCalibPoint() {
        calibPoint = null
        calibPointLive.value = null
    }

    fun removeLastPoint() {
        if (points.isNotEmpty()) {
            points.removeAt(points.lastIndex)
            pointsLive.value = points
            updateResult()
        }
    }

    private var signatureAfterInit: String

    /**
     * Runs after points is initialised, so the baseline is the hash of an empty list with no
     * calibration point.
     */
    init {
        signatureAfterInit = computeSignature(null)
    }

    var mode = EditMode.BLOCK
    /**
     * Initialised after both init blocks; neither of them uses it.
     */
    private val calculator = Projection()

    /**
     * Only the first vertex list and the first calibration triple are used. validLive is set true
     * here even with fewer than two points, and updateResult then posts the actual validity.
     */
    fun loadBlock(block: Block) {
        if (loaded) return
        loaded = true
        createTime = block.createTime
        //apply block data to model
        val vertexLists = PathConverter.toPairedVertexLists(block.boundary, block.altitude)
        if (vertexLists.isNotEmpty()) {
            points.addAll(vertexLists[0])
        }
        val calibVertexs = PathConverter.toVertexTriples(block.calibPoints)
        calibPoint = if (calibVertexs.isNotEmpty()) {
            calibVertexs[0]
        } else {
            null
        }
        validLive.value = true
        pointsLive.value = points
        calibPointLive.value = calibPoint
        signatureAfterInit = computeSignature(calibPoint)
        updateResult()

    }

    /**
     * Only altitude row 0 is used. Null paths still set loaded. The signature stays at its empty
     * baseline, so appended points count as changes.
     */
    fun appendPoints(paths: List<GeoPoint>?, altitude: Array<out DoubleArray?>?) {
        if (loaded) return
        loaded = true
        if (paths != null) {
            if (paths.isNotEmpty()) {
                points.addAll(PathConverter.toVertices(paths, altitude?.get(0)))
            }
            updateResult()
            pointsLive.value = points
        }
    }


    var setMode: EditMode
        get() = mode
        set(mode) {
            this.mode = mode
        }


    /**
     * Hashes the formatted points in list order, then the optional extra point, so reordering
     * points also changes the signature.
     */
    private fun computeSignature(another: LatLng2?): String {
        val builder = StringBuilder()
        points.forEach {
            builder.append(it.formatPointString())
        }
        if (another != null) {
            builder.append(another.formatPointString())
        }
        return HashUtils.md5HexOfString(builder.toString())

    }

    fun getPointsLive(): MutableLiveData<List<LatLng2>> {
        return pointsLive
    }

    fun getCalibLive(): MutableLiveData<LatLng2> {
        return calibPointLive
    }

    /**
     * Compares against the baseline including the current calibration point, so setting or
     * clearing it also counts as a change.
     */
    fun isSignatureChanged(): Boolean {
        return signatureAfterInit != (computeSignature(calibPoint))
    }

    fun getLengthLive(): MutableLiveData<Double> {
        return lengthLive
    }

    fun getValidLive(): MutableLiveData<Boolean> {
        return validLive
    }
}
