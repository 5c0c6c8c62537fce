/*
 * Fetches the block by id from the service, then saves it through PlanStore.saveBlock.
 */
package app.ags.net

import app.farm.PlanStore

suspend fun downloadBlockCoroutine(blockId: Long) {
    val block = AgsNet.service.getBlock(blockId)
    PlanStore.saveBlock(block)
}
