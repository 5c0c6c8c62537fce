package com.ixdenix.ags.model

// 轨迹文件中的一个点
class TrackNode(
    val time: Long,
    val lat: Double,
    val lng: Double,
    val height: Float,
    val speed: Float,
    val xSpeed: Float,
    val ySpeed: Float,
    val zSpeed: Float,
    val yaw: Float,
    val flow: Float,
    val mode: Int,
    val drug: Float,
    val area: Float,
    val width: Float,
    val pump: Int,
    val status: Int,
    val isSpray: Boolean,
    val index: Int
)
