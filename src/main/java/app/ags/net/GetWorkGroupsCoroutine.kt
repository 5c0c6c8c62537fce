package app.ags.net

import com.ixdenix.ags.model.Group
import app.farm.PlanStore

/**
 * Fetches the work groups from the server and caches them locally.
 */
internal suspend fun getWorkGroupsCoroutine(): List<Group> {
    // Asks for page 0 with at most 10000 groups in a single request.
    val page = AgsNet.service.getGroups(0, 10000)
    val groups = PlanStore.mapGroups(page.list)
    PlanStore.cacheGroups(groups)
    return groups
}
