/*
 * Fetches one page of blocks from AgsNet.service, optionally filtered by start and end time,
 * region and keyword, then looks up local update times in PlanStore for the returned ids. Each
 * block whose blockId equals some remoteBlockId is flagged localSaved before the page is returned.
 */
package app.ags.net

import app.farm.PlanStore
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Page

internal class BlocksListCoroutine(
    private val pageNo: Int,
    private val pageSize: Int,
    private val start: Long?,
    private val end: Long?,
    private val region: Int?,
    private val keyword: String?
) {
    suspend fun run(): Page<Block> {
        val data = AgsNet.service.getBlocks(pageNo, pageSize, start, end, region, keyword)
        val ids = data.list.map { v -> v.blockId }
        val updates = PlanStore.queryUpdateTimes(ids)
        // Blocks that already have a local copy are flagged as saved
        data.list.forEach { v ->
            if (updates.any { times -> v.blockId == times.remoteBlockId }) {
                v.localSaved = true
            }
        }
        // Blocks with no match keep whatever localSaved value the service returned; they are never
        // reset to false here.
        return data
    }
}
