package com.ixdenix.ags.model

/**
 * @describe 作业类型实体类
 */
data class WorkType(val workTypeId:Int, val workTypeName:String)
