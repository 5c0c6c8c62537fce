/*
 * Fetches one page of MemberReportDetail entries for a user in a group between startTime and
 * endTime. All six arguments are forwarded unchanged to AgsNet.service.getMemberSorties.
 */
package app.ags.net

import com.ixdenix.ags.model.MemberReportDetail
import com.ixdenix.ags.model.Page

internal class UserWorkReportCoroutine(
    private val groupId: Long,
    private val userId: Long,
    private val pageNo: Int,
    private val pageSize: Int,
    private val startTime: Long,
    private val endTime: Long
) {
    suspend fun run(): Page<MemberReportDetail> {
        return AgsNet.service.getMemberSorties(groupId, userId, pageNo, pageSize, startTime, endTime)
    }
}
