package com.ixdenix.ags.model

// 飞行统计: 面积, 架次, 时长
class FlyHistoryStatic(val sprayRange: Float, val sortieCount: Int, val flightTime: Float)
