package com.ixdenix.ags.model

// 架次历史: 开始时间, 时长(s), 面积, 药量
class SortieHistory(val startTime: Long, val time: Long, val area: Float, val drug: Float)
