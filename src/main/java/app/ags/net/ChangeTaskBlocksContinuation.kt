/*
 * Packs taskId and blockIds into one BlockIdList and sends it to AgsNet.service.addBlockTasks.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.BlockId
import com.ixdenix.ags.repo.net.model.BlockIdList

internal class ChangeTaskBlocksContinuation(
    val taskId: Long,
    val blockIds: MutableList<BlockId>
) {
    /**
     * This builds the same request shape as the deleteBlockTasks call; only the service method
     * differs.
     */
    suspend operator fun invoke() {
        AgsNet.service.addBlockTasks(
            BlockIdList(
                taskId,
                blockIds
            )
        )
    }
}
