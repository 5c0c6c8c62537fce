/*
 * Suspending wrapper that forwards group-member additions to the shared AgsNet service.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.AddGroupMemberInfo

suspend fun addGroupMembers(info: AddGroupMemberInfo) {
    AgsNet.service.addGroupMembers(info)
}
