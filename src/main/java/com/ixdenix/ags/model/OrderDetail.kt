/*
 * Holds one order's full detail with its task, crops, work types, conditions and contacts; only
 * isCancel can be reassigned.
 */
package com.ixdenix.ags.model

/**
 * Equality and copy cover every field, including the nested task and the mutable lists, whose
 * contents stay changeable.
 */
data class OrderDetail(
    val orderId: Long,
    val orderName: String,
    val unitPrice: Float,
    val estimateArea: Float,
    val startTime: Long,
    val workDays: Int,
    val selectType: Int,
    val droneCount: Int,
    val taskId :Long,
    val speed :Int,
    val drugQuantity : Int,
    val isPair: Boolean,
    val address: String,
    val longitude: Double,
    val latitude: Double,
    val alreadyOrder: Boolean,
    val cropNameList: MutableList<String>,
    val workTypeNames: MutableList<String>,
    val wordConditionNameList: MutableList<String>,
    val contactUserList: MutableList<ContactUserInfo>,
    val taskDetail:TaskDetail,
    var isCancel:Boolean
)
