package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TeamEmployee

/**
 * 未加入队伍人员列表
 */
internal suspend fun addableUserList(
    groupId: Long,
    page: Int,
    size: Int
): Page<TeamEmployee> = AgsNet.getService().getAddableUserList(groupId, page, size)
