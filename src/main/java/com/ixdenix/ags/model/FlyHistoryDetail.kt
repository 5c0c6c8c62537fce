package com.ixdenix.ags.model

// 架次详情
class FlyHistoryDetail(
    val workId: Long,
    val startTime: Long,
    val endTime: Long,
    val isAuto: Boolean,
    val region: Region,
    val blockId: Long,
    val blockNum: String?,
    val sprayRange: Float,
    val sprayCapacity: Float,
    val accountName: String,
    val groupName: String?,
    val operUserName: String,
    val concatPhone: String?,
    val task: TaskDetail?
)
