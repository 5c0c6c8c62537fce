package app.ags.net

import app.farm.PlanStore

suspend fun forceDeleteBlocksCoroutine(blocks: Long) {
    // The local block is removed only after the server delete returns without error.
    AgsNet.service.forceDeleteBlock(blocks)
    PlanStore.removeBlock(blocks)
}
