package app.ags.net

import com.ixdenix.ags.model.SelectOper

/**
 * 根据队伍id查询对应用户列表
 */
internal suspend fun getSelectPersons(groupId: String): List<SelectOper> = AgsNet.getService().getDroneUsers(groupId)
