/*
 * Suspending call returning the Block that AgsNet reports for a block id.
 */
package app.ags.net

import com.ixdenix.ags.model.Block

suspend fun getBlockDetail(blockId: Long): Block {
    return AgsNet.service.getBlock(blockId)
}
