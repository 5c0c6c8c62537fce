package com.ixdenix.ags.model

// 架次照片
class SortiePhoto(val droneId: String, val timestamp: Long, val lat: Double, val lng: Double, val path: String)
