/*
 * Fetches lists of charts keyed by string for this tftzId, passing every nullable filter to the
 * service as given.
 */
package app.ags.net

import com.ixdenix.ags.model.Chart

internal suspend fun getTftzChartContinuation(
    tftzId: Long,
    showItem: Boolean?,
    droneIds: String?,
    startTime: Long?,
    endTime: Long?,
    accountIds: String?
): HashMap<String, List<Chart>> {
    return AgsNet.service.getTftzCharts(tftzId, showItem, droneIds, startTime, endTime, accountIds)
}
