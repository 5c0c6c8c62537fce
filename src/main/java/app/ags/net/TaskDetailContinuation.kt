/*
 * Fetches the detail for taskId from AgsNet.service and returns it to the caller, null included.
 */
package app.ags.net

import com.ixdenix.ags.model.TaskDetail

internal class TaskDetailContinuation(
    val taskId: Long
) {
    suspend operator fun invoke(): TaskDetail? = AgsNet.service.getTaskDetail(taskId)
}
