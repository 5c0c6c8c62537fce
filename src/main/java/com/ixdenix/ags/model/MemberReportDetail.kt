package com.ixdenix.ags.model

// 成员报表 机手详情
data class MemberReportDetail(val droneId: String, val sortieId:Long,
                              val createTime:Long,  val operUserName:String,
                              val isAuto:Boolean, val regionName:String,
                              val sprayRange:Float)
