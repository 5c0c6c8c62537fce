/*
 * One flight record whose constructor values are fixed, apart from blockId; the fields below start
 * at zero or empty and can be set later.
 */
package com.ixdenix.ags.model

// 架次记录
class Sortie(
    val id: String,             // 飞机编号
    val sortie: Int,            // 架次号
    val sprayWidth: Float,
    val height: Int,
    val drug: Float,
    val workArea: Float,
    val track: MutableList<String>,
    val startTime: Long,
    var blockId: Long?,
    val percent: Int,
    val odometer: Int,
    val area: Double,
    val crop: String
) {
    var planId: Long = 0
    var localPlanId: Long = 0
    var localBlockId: Long = 0
    var flightime: Long = 0     // 飞行时长(s)
    var groupId: Long = 0
    var userId: Long = 0
    var routes: List<String> = listOf()
    var pos: String = ""
    /**
     * additional is reached only through setAdditional and getAdditional.
     */
    private var additional: String = ""

    fun setAdditional(value: String) {
        additional = value
    }

    fun getAdditional(): String = additional
}
