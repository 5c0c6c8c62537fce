package com.ixdenix.ags.model

// 机群列表项
class TftzList(
    val tftzId: Long,
    val tftzName: String,
    val startDate: Long,
    val endDate: Long,
    val region: Int,
    val regionName: String,
    val cropId: Int,
    val cropName: String,
    val workType: Int,
    val zfMonitor: Boolean,
    val droneCount: Int,
    val noSureDroneCount: Int,
    val sprayArea: Float
)
