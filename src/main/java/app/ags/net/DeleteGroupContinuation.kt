/*
 * Suspends until the service deletes the group with this id.
 */
package app.ags.net

internal suspend fun deleteGroupContinuation(groupId: Long) {
    return AgsNet.service.deleteGroup(groupId)
}
