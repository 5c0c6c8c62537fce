package app.ags.net

import com.ixdenix.ags.model.SelectTeam

/**
 * 获取队伍列表
 */
internal suspend fun getSelectTeams(droneId: String): List<SelectTeam> = AgsNet.getService().getDroneGroups(droneId)
