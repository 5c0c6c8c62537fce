/*
 * Suspends while the service removes one user from one group.
 */
package app.ags.net

internal suspend fun deleteGroupMembersContinuation(groupId: Long, userId: Long) {
    return AgsNet.service.removeGroupUser(groupId, userId)
}
