/*
 * Requests the FlyHistoryDetail for one sortie, identified by drone id, sortie id and start time,
 * from AgsNet.service.
 */
package app.ags.net

import com.ixdenix.ags.model.FlyHistoryDetail

internal class SortieDetailCoroutine(
    private val droneId: String,
    private val sortieId: Long,
    private val startTime: Long
) {
    suspend fun run(): FlyHistoryDetail {
        return AgsNet.service.getSortieDetail(droneId, sortieId, startTime)
    }
}
