package com.ixdenix.ags.model

/**
 * @describe 作业详情
 */
data class WorkDetail(var workId: Long, var blockId: Int, var updateTime: Long, var workPercent: Int,
                      var sprayArea: Float, var drugQuantity: Float, var flightCount: Int,
                      var createTime:Long,var workNum:String,var planId:Int,
                      var taskId:Int,var filghtTime:Int,
                      var odometer:Int,var workType:Int)
