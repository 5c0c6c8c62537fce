package com.ixdenix.ags.repo.net.model

//无人机状态信息
class DroneState(
    //无人机编号
    val droneId: String,
    //飞行架次号
    val sortie: Long,
    //作业面积
    val totalArea: Float,
    //在线信息
    val live: Int,
    //无人机信息
    val info: String
)
