package app.ags.net

import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.GroupList

internal suspend fun changeTaskTeamsCoroutine(taskId: Long, groups: List<Group>) {
    // All groups go to the server in one request, keyed by taskId.
    val list = GroupList(taskId, groups)
    AgsNet.service.addGroupTasks(list)
}
