package app.ags.net

import com.ixdenix.ags.model.Chart

internal suspend fun getTftzChartContinuation(
    groupId: Long,
    enabled: Boolean?,
    keyword: String?,
    startTime: Long?,
    endTime: Long?,
    type: String?
): HashMap<String, List<Chart>> {
    // Filters pass unchanged; service exceptions reach the caller.
    return AgsNet.service.getTftzCharts(groupId, enabled, keyword, startTime, endTime, type)
}
