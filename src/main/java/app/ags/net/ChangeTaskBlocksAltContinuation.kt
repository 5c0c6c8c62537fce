/*
 * Packs taskId and blockIds into one BlockIdList and sends it to AgsNet.service.deleteBlockTasks.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.BlockId
import com.ixdenix.ags.repo.net.model.BlockIdList

internal class ChangeTaskBlocksAltContinuation(
    val taskId: Long,
    val blockIds: MutableList<BlockId>
) {
    /**
     * Returns nothing; any exception from the service call propagates to the caller.
     */
    suspend operator fun invoke() {
        AgsNet.service.deleteBlockTasks(
            BlockIdList(
                taskId, blockIds
            )
        )
    }
}
