package com.ixdenix.ags.model

/**
 * One position and spraying reading, stamped with the time it was recorded.
 */
data class DroneInfo(
    //经度
    val lng: Double,
    //纬度
    val lat: Double,
    //亩/次
    val mha: Float,
    //流速
    val flowSpeed: Float,
    //速度
    val xspeed: Float,
    //高度
    val height: Float,
    //记录时间
    val recordTime: Long
)
