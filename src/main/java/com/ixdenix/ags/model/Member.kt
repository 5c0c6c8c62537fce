package com.ixdenix.ags.model

import java.io.Serializable

//成员信息
data class Member(val userId: Long,//用户id
                  val userHeadUrl: String, //用户头像
                  val username: String, //名字
                  val identify: Int, //身份
                  val userphone: String, //电话
                  val addToGroupTime:Long) : Serializable {

}
