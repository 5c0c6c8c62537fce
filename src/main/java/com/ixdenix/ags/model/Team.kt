package com.ixdenix.ags.model

// 班组列表项; identity 0 组长, 1 组员
class Team(
    val groupId: Long,
    val groupName: String,
    val hasAuth: Boolean,
    val inGroup: Boolean,
    val identity: Int
)
