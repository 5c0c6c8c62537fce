package app.ags.net

import com.ixdenix.ags.model.BlockWorks
import com.ixdenix.ags.model.Page

/**
 * 获取委托列表
 */
internal suspend fun getBlockWorks(
    pageNo: Int,
    pageSize: Int,
    orderState: String?,
    worksName: String?,
    beginDate: Long?,
    endDate: Long?,
    teamId: Long?,
    orderNumber: String?,
): Page<BlockWorks> = AgsNet.getService().getBlockWorks(
    pageNo,
    pageSize,
    orderState,
    worksName,
    beginDate,
    endDate,
    teamId,
    orderNumber
)
