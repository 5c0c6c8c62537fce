/*
 * Fetches one page of a group's sortie reports, passing the nullable time bounds and user ids to
 * the service unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TeamWorkReport

internal suspend fun getTeamWorkReportContinuation(
    groupId: Long,
    page: Int,
    pageSize: Int,
    startTime: Long?,
    endTime: Long?,
    userIds: Array<Long>?
): Page<TeamWorkReport> {
    return AgsNet.service.getGroupSorties(groupId, page, pageSize, startTime, endTime, userIds)
}
