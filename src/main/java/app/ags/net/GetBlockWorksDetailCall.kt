package app.ags.net

import com.ixdenix.ags.model.BlockWorksDetail

/**
 * 获取委托详情
 */
internal suspend fun getBlockWorksDetail(id: Long): BlockWorksDetail = AgsNet.getService().getBlockWork(id)
