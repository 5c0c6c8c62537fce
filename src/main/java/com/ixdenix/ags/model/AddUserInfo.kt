package com.ixdenix.ags.model

/**
 * @Description   userPhone	用户手机号	是
 * userName	用户姓名	是
 * userType	用户角色ID	是
 * dataAuth	数据权限	是
 * 默认用户角色ID给的是3
 */
data class AddUserInfo(
    val userPhone: String,
    val userName: String,
    val isEnable:Int,
    val userType:Int = 3,
    val dataAuth :Int = 1

)
