/*
 * Deletes the block on the service first; if that call throws, the PlanStore removal is skipped.
 */
package app.ags.net

import app.farm.PlanStore

suspend fun forceDeleteBlocksCoroutine(blockId: Long) {
    AgsNet.service.forceDeleteBlock(blockId)
    PlanStore.removeBlock(blockId)
}
