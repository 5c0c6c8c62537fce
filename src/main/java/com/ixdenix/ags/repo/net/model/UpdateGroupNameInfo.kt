package com.ixdenix.ags.repo.net.model

//修改组
class UpdateGroupNameInfo(
        val groupName: String
, val groupId :Long
)
