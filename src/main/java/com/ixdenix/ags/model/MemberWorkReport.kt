package com.ixdenix.ags.model

// 成员作业报表实体类
data class MemberWorkReport(val userId: Long, //用户id
                            val operUserName: String, //用户名
                            val userHeadUrl: String, //用户头像
                            val sprayArea:Float  //作业面积
)
