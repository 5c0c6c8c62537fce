package com.ixdenix.ags.model

// 班组详情
class GroupDetail(
    val groupId: Long,
    val groupName: String,
    val leaderUserId: Long,
    val hasAuth: Boolean,
    val inGroup: Boolean,
    val userCount: Int,
    val taskCount: Int,
    val sprayArea: Float
)
