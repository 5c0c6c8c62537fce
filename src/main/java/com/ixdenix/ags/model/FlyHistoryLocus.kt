package com.ixdenix.ags.model

// 架次轨迹
class FlyHistoryLocus(
    val sprayWidth: Float,
    val timeLength: Long,
    val sprayCapacity: Float,
    val droneInfos: List<DroneInfo>?,
    val posData: List<String>?
)
