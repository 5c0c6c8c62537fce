package app.ags.net

import com.ixdenix.ags.model.BlockWorks
import com.ixdenix.ags.model.Page

/**
 * 获取委托列表
 */
internal suspend fun getBlockWorks(
    pageNo: Int,
    pageSize: Int,
    keyword: String?,
    teamIds: String?,
    startTime: Long?,
    endTime: Long?,
    taskId: Long?,
    noTask: String?,
): Page<BlockWorks> = AgsNet.getService().getBlockWorks(
    pageNo,
    pageSize,
    keyword,
    teamIds,
    startTime,
    endTime,
    taskId,
    noTask
)
