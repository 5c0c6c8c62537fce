/*
 * Returns one page of group members from getGroupUsers, passing page and pageSize through
 * unchanged.
 */
package app.ags.net

import com.ixdenix.ags.model.Member
import com.ixdenix.ags.model.Page

suspend fun groupUserListCoroutine(groupId: Long, page: Int, pageSize: Int): Page<Member> {
    return getService().getGroupUsers(groupId, page, pageSize)
}
