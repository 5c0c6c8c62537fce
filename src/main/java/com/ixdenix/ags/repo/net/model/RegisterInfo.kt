package com.ixdenix.ags.repo.net.model

//注册信息
class RegisterInfo(
        val phoneNum: String,
        val email: String,
        val password: String,
        val verifyCode: String,
        val contactName: String
) {
    //账号设备类型
    val accountType = 4
    //运营商
    val operatorType = 2
    //提交方式
    val commitWay = 2
}
