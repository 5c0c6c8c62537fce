package com.ixdenix.ags.model

// 架次轨迹摘要
class TrackBrief(val id: Long, val droneInfos: List<DroneInfo>?)
