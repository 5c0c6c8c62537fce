package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TeamEmployee

/**
 * 未加入队伍人员列表
 */
internal suspend fun addableUserList(
    id: Long,
    pageSize: Int,
    pageNo: Int
): Page<TeamEmployee> = AgsNet.getService().getAddableUserList(id, pageSize, pageNo)
