package com.ixdenix.ags.repo.net.model

//创建组
class CreateGroupInfo(val groupName: String)
