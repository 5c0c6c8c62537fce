package com.ixdenix.ags.model

// 机群内按账户分组的飞机
class TftzDroneBrief(val accountId: Long, val drones: List<DroneBrief>?)
