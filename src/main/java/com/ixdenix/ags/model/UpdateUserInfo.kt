package com.ixdenix.ags.model

// 修改员工
class UpdateUserInfo(
    val userId: String,
    val userName: String,
    val userPhone: String,
    val userStatus: Int,
    val userType: Int,
    val dataAuth: Int,
    val userHeadUrl: String?
)
