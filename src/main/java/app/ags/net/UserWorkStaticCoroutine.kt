/*
 * Fetches the UserWorkStatic result for one user in a group between startTime and endTime from
 * AgsNet.service.
 */
package app.ags.net

import com.ixdenix.ags.model.UserWorkStatic

internal class UserWorkStaticCoroutine(
    private val groupId: Long,
    private val userId: Long,
    private val startTime: Long,
    private val endTime: Long
) {
    suspend fun run(): UserWorkStatic {
        return AgsNet.service.getUserWorkStatistics(groupId, userId, startTime, endTime)
    }
}
