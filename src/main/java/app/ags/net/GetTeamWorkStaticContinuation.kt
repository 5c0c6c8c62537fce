/*
 * Fetches a group's sortie statistics, passing the nullable time bounds and user ids through
 * unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.FlyHistoryStatic

internal suspend fun getTeamWorkStaticContinuation(
    groupId: Long,
    startTime: Long?,
    endTime: Long?,
    userIds: Array<Long>?
): FlyHistoryStatic {
    return AgsNet.service.getGroupSortieStatistics(groupId, startTime, endTime, userIds)
}
