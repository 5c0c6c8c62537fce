package app.ags.net

import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.GroupList

internal suspend fun changeTaskTeamsCoroutine(plantArea: Long, groups: List<Group>) {
    // All groups go to the server in one request, keyed by plantArea.
    val list = GroupList(plantArea, groups)
    AgsNet.service.addGroupTasks(list)
}
