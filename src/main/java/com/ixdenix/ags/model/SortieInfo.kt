package com.ixdenix.ags.model

// 架次详情(导出)
class SortieInfo(
    val id: Long,
    val droneId: String,
    val startTime: Long,
    val endTime: Long,
    val sprayArea: Float,
    val userName: String?,
    val userPhone: String?,
    val yyAccountName: String?,
    val address: String?
)
