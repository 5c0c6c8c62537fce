package com.ixdenix.ags.model

// 机群飞机
class TftzDrone(
    val droneId: String,
    val droneName: String?,
    val yyAccountId: Long,
    val accountName: String,
    val dataStartDate: Long,
    val dataEndDate: Long,
    val sprayArea: Float,
    val sure: Boolean
)
