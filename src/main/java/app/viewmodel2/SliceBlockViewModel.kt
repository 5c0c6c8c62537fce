/*
 * Keeps a stack of slice states for one block, where each state is a list of polygons and each
 * polygon is a list of rings in local planar points. addBlock pushes the starting state,
 * sliceBlock splits every polygon of the latest state along a line, and undoSlice pops states but
 * never the first one. The geographic form of the top state is published through slicesLiveData,
 * and buildBlocks turns that form into named blocks. addBlock must run before slicing or building,
 * since those read slices.last(), which throws on an empty list.
 */
package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.data.GeoUtils
import app.data.GeoUtils.LatLng2
import app.geometry.Point2
import app.geometry.Polygon2
import app.log.PathConverter
import com.ixdenix.ags.model.Block
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.locationtech.jts.geom.GeometryFactory
import melnovo.PolygonSplitter

class SliceBlockViewModel : ViewModel() {
    // 切片结果
    // 第一个元素为初始块地块，第二个元素为第1次切片，以此类推
    private val slices = ArrayList<List<List<List<Point2>>>>()
    /**
     * Taken from the block passed to addBlock and copied into every built block; an empty array is
     * used when it is null.
     */
    private var calibPoints: DoubleArray? = null

    val slicesLiveData: MutableLiveData<List<List<List<LatLng2>>>?> =
        MutableLiveData<List<List<List<LatLng2>>>?>()
    val hasSlicesLiveData: MutableLiveData<Boolean>

    /**
     * Shared projection used both to turn geographic points into local points and to turn local
     * points back, so areas and splits work in planar units.
     */
    private val converter = GeoUtils.Projection()
    private val geometryFactory = GeometryFactory()

    init {
        this.hasSlicesLiveData = MutableLiveData<Boolean>()
        this.hasSlicesLiveData.value = false
    }

    /**
     * Ring 0 counts as the outer boundary and each later ring as a hole. For example, an outer
     * area of 1000 with one hole of 200 gives 800 / 666.66667, about 1.2.
     */
    private fun computeNetArea(value: List<List<Point2>>): Double {
        var res = 0.0
        for ((i, boundary) in value.withIndex()) {
            val area = Polygon2(boundary).area()
            if (i == 0) {
                res += area
            } else {
                res -= area
            }
        }
        return res / 666.66667
    }

    private fun toPointLists(pointBoundaries: List<List<LatLng2>>): List<List<Point2>> {
        val res = ArrayList<List<Point2>>()
        for (pointBoundary in pointBoundaries) {
            val ring = ArrayList<Point2>()
            this.converter.toLocalList(pointBoundary, ring)
            res.add(ring)
        }
        return res
    }

    private fun toBoundaryPoints(pointBoundaries: List<List<Point2>>): List<List<LatLng2>> {
        val res = ArrayList<List<LatLng2>>()
        for (pointBoundary in pointBoundaries) {
            val ring = ArrayList<LatLng2>()
            this.converter.toGeoList(pointBoundary, ring)
            res.add(ring)
        }
        return res
    }

    private fun toBoundaryLists(pointBoundaries2d: List<List<List<Point2>>>): List<List<List<LatLng2>>> {
        val res = ArrayList<List<List<LatLng2>>>()
        for (pointBoundaries in pointBoundaries2d) {
            res.add(toBoundaryPoints(pointBoundaries))
        }
        return res
    }

    private fun createBlock(
        blockName: String,
        tool: Int,
        pointBoundaries: List<List<LatLng2>>,
        origPointBoundaries: List<List<Point2>>,
        groupId: Long?, farmerName: String?, farmerPhone: String?
    ): Block {
        // The boundary is stored as flattened geographic rings, while the area comes from the
        // local-point rings of the same polygon.
        val block = Block(
            Block.TYPE_BLOCK, tool, blockName, PathConverter.flattenPointMatrix(pointBoundaries),
            this.calibPoints ?: doubleArrayOf(), computeNetArea(origPointBoundaries).toFloat(),
            groupId, farmerName, farmerPhone
        )
        block.createTime = System.currentTimeMillis()
        return block
    }

    fun clear() {
        this.slices.clear()
        this.calibPoints = null
        this.slicesLiveData.setValue(null)
        this.hasSlicesLiveData.setValue(false)
    }

    /**
     * Index 0 is the starting block, so a pop happens only when at least one slice sits above it.
     */
    fun undoSlice() = synchronized(this.slices) {
        if (this.slices.size > 1) {
            this.slices.removeAt(this.slices.lastIndex)
            this.slicesLiveData.setValue(toBoundaryLists(this.slices.last()))
        }
        this.hasSlicesLiveData.setValue(if (this.slices.size > 1) true else false)
    }

    fun hasMultipleSlices(): Boolean {
        return this.slices.size > 1
    }

    /**
     * Runs on Dispatchers.Default, which is why results go out through postValue and not setValue.
     * If one polygon splits into two, newSlices holds 2 entries, more than 1, so the new state is
     * pushed.
     */
    fun sliceBlock(p1: LatLng2, p2: LatLng2) {
        GlobalScope.launch(Dispatchers.Default) {
            synchronized(this@SliceBlockViewModel.slices) {
            val pt1 = this@SliceBlockViewModel.converter.toLocalPoint(p1)
            val pt2 = this@SliceBlockViewModel.converter.toLocalPoint(p2)
            val newSlices = ArrayList<List<List<Point2>>>()
            for (boundaries in this@SliceBlockViewModel.slices.last()) {
                newSlices.addAll(
                    PolygonSplitter.splitPolygon(
                        this@SliceBlockViewModel.geometryFactory,
                        pt1,
                        pt2,
                        boundaries
                    )
                )
            }

            // A line that crosses no polygon leaves the count unchanged, so no state is pushed and
            // nothing new is posted.
            if (newSlices.size > this@SliceBlockViewModel.slices.last().size) {
                this@SliceBlockViewModel.slices.add(newSlices)
                this@SliceBlockViewModel.slicesLiveData.postValue(toBoundaryLists(newSlices))
            }
            this@SliceBlockViewModel.hasSlicesLiveData.postValue(if (this@SliceBlockViewModel.slices.size > 1) true else false)
            }
        }
    }

    fun buildBlocks(
        name: String,
        tool: Int,
        groupId: Long?,
        farmerName: String?,
        farmerPhone: String?
    ): List<Block> {
        val res = ArrayList<Block>()
        // Throws if nothing has been posted yet or clear has set the value to null, for example
        // right after addBlock.
        val pointBoundaries2d = this@SliceBlockViewModel.slicesLiveData.value!!
        val origPointBoundaries2d = this@SliceBlockViewModel.slices.last()
        // Entry i of the geographic list and entry i of the local state describe the same polygon.
        // Names are 1-based, so the first block is "name-1".
        for ((i, pointBoundaries) in pointBoundaries2d.withIndex()) {
            val block = createBlock(
                "$name-${i + 1}", tool, pointBoundaries,
                origPointBoundaries2d[i], groupId, farmerName, farmerPhone
            )
            res.add(block)
        }
        return res
    }

    fun addBlock(block: Block) {
        // The flattened boundary becomes rings and then local points. The result is pushed as a
        // state holding one polygon, on top of any states already present.
        val pointBoundaries = PathConverter.toPointLists(block.boundary)
        val pointBoundaries2d = toPointLists(pointBoundaries)

        this.slices.add(listOf(pointBoundaries2d))
        this.calibPoints = block.calibPoints
        this.hasSlicesLiveData.value = false
    }
}
