/*
 * Returns the block list that the service's getBlockTasks gives for taskId.
 */
package app.ags.net

import com.ixdenix.ags.model.BlockList

suspend fun getTaskBlocksCoroutine(taskId: Long): BlockList {
    return getService().getBlockTasks(taskId)
}
