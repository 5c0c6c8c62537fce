package com.ixdenix.ags.model

/**
 * One operator account attached to a drone, with contact and avatar details.
 */
data class DroneOper(
    //用户ID
    val userId: Long,
    //用户名称
    val username: String,
    //用户电话
    val userphone: String,
    //用户类型
    val userType: Int,
    //用户组Id，有组则有值，无组为空
    val groupId: Long?,
    //用户头像路径	（缩略图 中图 大图，用""分开）
    val userHeadUrl: String
)
