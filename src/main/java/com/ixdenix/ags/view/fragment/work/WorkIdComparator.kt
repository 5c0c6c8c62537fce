/*
 * Orders blocks with a non-zero workId first, by ascending workPercent, followed by blocks with
 * workId 0, newest createTime first.
 */
package com.ixdenix.ags.view.fragment.work

import com.ixdenix.ags.model.BlockPlan

/**
 * 计划排序
 */
internal object WorkIdComparator : (BlockPlan, BlockPlan) -> Int {
    override fun invoke(block: BlockPlan, block1: BlockPlan): Int {
        // For example, workPercent 30 sorts before 80, and a block with workId 0 sorts after any
        // block with a work id.
        return if (block.workId == 0L && block1.workId == 0L) {
            // workId都为0，就按创建日期倒叙
            if (block.createTime > block1.createTime) {
                return -1
            } else if (block.createTime < block1.createTime) {
                return 1
            } else {
                return 0
            }
        } else if (block1.workId == 0L) {
            -1
        } else if (block.workId == 0L) {
            1
        } else {
            // 下面就是 workId 都不为0的进行比较
            val compare = block.workPercent - block1.workPercent
            if (compare > 0) {
                return 1
            } else if (compare < 0) {
                return -1
            } else {
                return 0
            }
        }
    }
}
