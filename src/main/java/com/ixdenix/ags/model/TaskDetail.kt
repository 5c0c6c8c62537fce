package com.ixdenix.ags.model

// 任务详情
class TaskDetail(
    val taskId: Long,
    val taskNum: String,
    val taskName: String,
    val startTime: Long,
    val region: Int,
    val regionName: String,
    val address: String,
    val estimateArea: Float,
    val sprayArea: Float,
    val drugQuantity: Float,
    val taskPercent: Int,
    val blockCount: Int,
    val workBlockCount: Int,
    val groupCount: Int,
    val monitorUserCount: Int,
    val sortieCount: Int,
    val isComplete: Boolean,
    val userName: String,
    val cropIds: String,
    val cropNames: List<String>?,
    val workTypeIds: String,
    val workTypeNames: List<String>?,
    val workIds: String?,
    val crops: List<Species>?,
    val workTypes: List<WorkType>?
)
