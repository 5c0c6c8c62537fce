package com.ixdenix.ags.model

// 用户统计: 面积, 架次, 时长
class UserStatistic(val allSprayMu: Float, val allFlyNum: Int, val allFlyTime: Float)
