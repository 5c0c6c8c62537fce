package app.ags.net

import com.ixdenix.ags.model.SelectOper

/**
 * 根据队伍id查询对应用户列表
 */
internal suspend fun getSelectPersons(droneId: String): List<SelectOper> = AgsNet.getService().getDroneUsers(droneId)
