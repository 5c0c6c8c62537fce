package com.ixdenix.ags.model

/**
 * Server record for one drone; the Int flags use the codes listed beside each field.
 */
data class DroneDevice(
    val droneId: String,
    //无人机名称
    val droneName: String?,
    //资质贷编号
    val zzDroneNum: String?,
    //型号名称
    val modelName: String,
    //运营商名称
    val oprName: String?,
    //运营商联系人
    val oprUserName: String?,
    //无人机激活状态(0 未激活, 1 激活中, 2 已激活)
    val status: Int,
    //型号缩略图
    val pictureUrl: String,
    //是否授权(1 已授权, 0 未授权)
    val auth: Int,
    //激活日期
    val activeTime: String,
    //资质贷绑定的账号名称
    val zzAccountName: String,
    //是否封号(1 封号, 0 未封号)
    val droneIsLock: Int,
    // 1 封号, 0 未封号 资质贷
    val zzIsLock: Int,
    //羽友封号状态 1 封号, 0 未封号
    val yyIsLock: Int,
    //RTK开始时间
    val rtkStartTime: Long,
    //RTK结束时间
    val rtkEndTime: Long?,
    //RTK价格
    val rtkPrice: Float?,
    //机架号
    val rackNo: String,
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var userId: Long? = null
}
