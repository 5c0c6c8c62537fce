package app.ags.net

import com.ixdenix.ags.model.FlyHistoryDetail

internal class SortieDetailCoroutine(
    private val sortieId: String,
    private val groupId: Long,
    private val userId: Long
) {
    /**
     * All three identifiers go to the service unchanged.
     */
    suspend fun run(): FlyHistoryDetail {
        return AgsNet.service.getSortieDetail(sortieId, groupId, userId)
    }
}
