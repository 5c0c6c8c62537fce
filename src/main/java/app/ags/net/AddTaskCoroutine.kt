/*
 * Passes the task to the service's createTask and discards any result, so failures propagate to
 * the caller.
 */
package app.ags.net

import com.ixdenix.ags.model.AddTask

suspend fun addTaskCoroutine(task: AddTask) {
    getService().createTask(task)
}
