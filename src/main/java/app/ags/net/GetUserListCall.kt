package app.ags.net

import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SimpleEmployeeInfo

/**
 * 指派人员列表
 */
internal suspend fun getUserList(
    pageNo: Int,
    pageSize: Int
): Page<SimpleEmployeeInfo> = AgsNet.getService().getUserList(pageNo, pageSize)
