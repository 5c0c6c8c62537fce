package com.ixdenix.ags.model

// RTK 账号信息
class QxInfo(
    val id: Int,
    val start: Long,
    val qxak: String,
    val qxas: String,
    val qxdsk: String,
    val qxdss: String,
    val qxid: String,
    var devtype: String,
    val host: String,
    val mount: String,
    val user: String,
    val pass: String,
    val expired: Long,
    val active: Boolean,
    val type: Int,
    val error: String? = null
)
