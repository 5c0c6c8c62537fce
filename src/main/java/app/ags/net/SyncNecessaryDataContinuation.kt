/*
 * Replaces the contents of PlanStore with groups fetched from AgsNet.service.
 */
package app.ags.net

import app.farm.PlanStore

internal class SyncNecessaryDataContinuation {
    suspend operator fun invoke() {
        // Clearing runs before the fetch, so if getGroups throws, PlanStore is left empty.
        PlanStore.clear()
        val groups = AgsNet.service.getGroups(0, 10000).list
        PlanStore.setItems(PlanStore.toItems(groups))
    }
}
