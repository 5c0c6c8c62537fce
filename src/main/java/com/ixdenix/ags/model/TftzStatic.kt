package com.ixdenix.ags.model

// 机群统计
class TftzStatic(
    val sprayArea: Float,
    val todaySprayArea: Float,
    val subSprayArea: Float,
    val flightTime: Long,
    val droneCount: Int,
    val flightCount: Int,
    val sprayCapacity: Float
)
