/*
 * Returns one page of a task's fly history from getTaskSorties, passing page and pageSize through
 * unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.WorkFlyHistory

suspend fun getTaskFlyHistoryCoroutine(
    taskId: Long,
    page: Int,
    pageSize: Int
): Page<WorkFlyHistory> {
    return getService().getTaskSorties(taskId, page, pageSize)
}
