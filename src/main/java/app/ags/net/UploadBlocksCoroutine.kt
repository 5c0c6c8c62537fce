/*
 * Uploads all blocks in one call, then saves each block to PlanStore and marks it synced.
 */
package app.ags.net

import app.farm.PlanStore
import com.ixdenix.ags.model.Block

internal class UploadBlocksCoroutine(private val blocks: List<Block>) {
    suspend fun run() {
        val blockIds = AgsNet.service.addBlocks(blocks)
        blocks.forEachIndexed { index, block ->
            block.blockId = blockIds[index]
            PlanStore.saveBlock(block)
            AgsNet.markSynced(block)
        }
    }
}
