package com.ixdenix.ags.repo.net.model

// 机群添加飞机 / 修改数据日期
class TftzAddDrone(val droneIds: List<String>?, val dataStartDate: Long, val dataEndDate: Long)
