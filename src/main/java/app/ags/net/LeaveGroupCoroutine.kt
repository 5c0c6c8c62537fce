/*
 * Asks the service to leave the group; the call returns nothing.
 */
package app.ags.net

suspend fun leaveGroupCoroutine(groupId: Long) {
    getService().leaveGroup(groupId)
}
