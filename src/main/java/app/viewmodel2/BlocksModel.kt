/*
 * Keeps a list of block plans near a location. loadBlocks fetches plans around a point into
 * allBlocks, and both it and reload pass them through filterBlocks with the current query and then
 * sortByDistance from anchor before posting to blockPlans. setQuery only stores the text, so a new
 * query takes effect at the next reload or loadBlocks.
 */
package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import app.ags.net.AgsNet
import app.data.GeoUtils
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.gps.TrackPoint
import app.log.PathConverter
import app.viewmodel.BaseViewModel
import com.ixdenix.ags.model.BlockPlan
import com.ixdenix.ags.model.Plan

class BlocksModel : BaseViewModel() {
    val blockPlans = MutableLiveData<List<BlockPlan>>()
    val plan = MutableLiveData<Plan>()
    val candidates = MutableLiveData<List<TrackPoint>>()
    private var filter = ""
    private var query = ""
    private val allBlocks = mutableListOf<BlockPlan>()
    var anchor: LatLng2? = null

    override fun onStart() {
    }

    class ScoredPlan(val score: Double, val plan: BlockPlan)

    /**
     * Orders by ascending score, so after sorting the nearest block comes first.
     */
    class ScoreComparator : Comparator<ScoredPlan> {
        override fun compare(o1: ScoredPlan, o2: ScoredPlan): Int {
            return compareValues(o1.score, o2.score)
        }
    }

    /**
     * The centre of a block is the plain average of the vertices of its first boundary ring, so
     * vertices at lat 1.0 and 3.0 give 2.0. Squared distance keeps the same order as true
     * distance. sortWith is stable, so blocks at equal distance keep their filtered order.
     */
    private fun sortByDistance(blocks: List<BlockPlan>, anchor: LatLng2): List<BlockPlan> {
        val proj = Projection(anchor.lat, anchor.lon)
        val scored = mutableListOf<ScoredPlan>()
        for (block in blocks) {
            val boundary = PathConverter.toPointLists(block.boundary)
            var lat = 0.0
            var lon = 0.0
            for (pt in boundary[0]) {
                lat += pt.lat
                lon += pt.lon
            }
            // squared distance of the boundary centre from the anchor
            val v = proj.toLocalXY(lat / boundary[0].size, lon / boundary[0].size)
            scored.add(ScoredPlan(v.x * v.x + v.y * v.y, block))
        }
        if (scored.size > 1) {
            scored.sortWith(ScoreComparator())
        }
        val list = mutableListOf<BlockPlan>()
        for (sp in scored) {
            list.add(sp.plan)
        }
        return list
    }

    /**
     * Only the farmer name match ignores case; phone and block name must match case exactly. An
     * empty filter returns a new list with all blocks.
     */
    private fun filterBlocks(filter: String): List<BlockPlan> {
        val blocks = mutableListOf<BlockPlan>()
        if (filter != "") {
            for (block in allBlocks) {
                val name = block.farmerName
                val phone = block.farmerPhone
                if (name != null && name.contains(
                        filter,
                        true
                    ) || phone != null && phone.contains(
                        filter,
                        false
                    ) || block.blockName.contains(filter, false)
                ) {
                    blocks.add(block)
                }
            }
        } else {
            blocks.addAll(allBlocks)
        }
        return blocks
    }

    fun setQuery(query: String) {
        this.query = query
    }

    /**
     * Re-runs filter and sort on the last fetched blocks without a network call; until a fetch has
     * set anchor, the result stays unsorted.
     */
    fun reload() {
        var plans = filterBlocks(query)
        if (anchor != null) {
            plans = sortByDistance(plans, anchor!!)
        }
        blockPlans.postValue(plans)
    }

    fun loadBlocks(lat: Double, lon: Double) {
        // The query is read before the job starts, so a query changed during the fetch does not
        // apply to this result.
        val filter = query
        addJob {
            anchor = LatLng2(lat, lon)
            val now = System.currentTimeMillis()
            // Converts 4000 metres at this point into degree offsets and requests that distance on
            // each side. The time range is the last seven days, 7*24*3600*1000 = 604,800,000 ms.
            val rad = GeoUtils.metersToDegrees(LatLng2(lat, lon), 4000f)
            val list = AgsNet.getBlockPlans(
                lat + rad.lat,
                lat - rad.lat,
                lon + rad.lon,
                lon - rad.lon,
                now - 7 * 24 * 3600 * 1000L,
                now
            )
            // A null result leaves allBlocks and the posted list as they were.
            list?.let {
                allBlocks.clear()
                allBlocks.addAll(it)
                var filtered = filterBlocks(filter)
                if (anchor != null) {
                    filtered = sortByDistance(filtered, anchor!!)
                }
                blockPlans.postValue(filtered)
            }
        }
    }
}
