/*
 * Sends the held AddTask to AgsNet.service.addTask and discards any result.
 */
package app.ags.net

import com.ixdenix.ags.model.AddTask

/**
 * 切换任务：提交 [AddTask]
 */
internal class ChangeTaskCoroutine(private val task: AddTask) {
    suspend fun run() {
        AgsNet.service.addTask(task)
    }
}
