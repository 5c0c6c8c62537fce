/*
 * Summary of one order with distance, price, area and crops; alreadyOrder and isCancel stay
 * reassignable after construction.
 */
package com.ixdenix.ags.model

data class OrderInfo(
    val orderId: Int,
    val orderName: String,
    val mDistance: Double,
    val address: String,
    val unitPrice: Double,
    val estimateArea: Double,
    val startTime: Long,
    val workDays: Int,
    val cropNameList: MutableList<String>,
    val isPair: Boolean,
    val taskId: Int,
    val selectType: Int,
    var alreadyOrder: Boolean,
    var isCancel: Boolean
){


    /**
     * Fixed integer codes: 2 marks a free-flight order, 1 any other order.
     */
    companion object{

        // 自由飞订单
        const val ORDER_FREE = 2
        // 其他订单
        const val ORDER_OTHER = 1

    }
}
