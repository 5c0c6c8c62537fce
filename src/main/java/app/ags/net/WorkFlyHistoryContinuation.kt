/*
 * Fetches one Page of WorkFlyHistory for workId through AgsNet.service.getWorkSorties.
 */
package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.WorkFlyHistory

internal class WorkFlyHistoryContinuation(
    val workId: Long,
    val page: Int,
    val size: Int
) {
    /**
     * page and size are passed through as given, so getWorkSorties sets their base and limits.
     */
    suspend operator fun invoke(): Page<WorkFlyHistory> = AgsNet.service.getWorkSorties(
        workId,
        page,
        size
    )
}
