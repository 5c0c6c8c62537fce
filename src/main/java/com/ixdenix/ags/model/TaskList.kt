package com.ixdenix.ags.model

import java.util.HashMap

/**
 * Equality and hash cover every field, so changing one breaks lookups in hash-based collections.
 */
data class TaskList public constructor(
    var taskId: Long, //任务编号
    var taskName:  String,//任务名称
    var taskPercent:  Int,//任务完成百分比
    var groupNames:List<String>,//班组名称
    var startTime:Long,//开始时间
    var cropNames:List<String>,//作物名称
    val estimateArea: Float,//估算面积
    var isComplete:Boolean,//是否完成
    var groups:HashMap<String,String>,//班组编号
    var crops:HashMap<String,String>,//作物编号
)
