package com.ixdenix.ags.model

// 班组
open class Group(val groupId: Long, val groupName: String)
