/*
 * Fetches one page of teams, sized by pageSize, from the service.
 */
package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.Team

internal suspend fun getGroupsContinuation(page: Int, pageSize: Int): Page<Team> {
    return AgsNet.service.getGroups(page, pageSize)
}
