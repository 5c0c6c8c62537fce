/*
 * Holds one plot's boundary and calibration coordinates, area, group and farmer contact. The ids,
 * timestamps, region and local-save state default to zero, empty or false and are set after
 * construction.
 */
package com.ixdenix.ags.model

/**
 * @Description  地块对象
 */
class Block(
    val blockType: Int,
    val tool: Int,
    var blockName: String,

    val boundary: Array<DoubleArray>,
    val calibPoints: DoubleArray,

    val area: Float,
    var groupId: Long?,
    val farmerName: String?,
    val farmerPhone: String?,
    val altitude: Array<DoubleArray>? = null
) {
    var blockId: Long = 0

    var createTime: Long = 0
    var updateTime: Long = 0
    var userId: Long = 0

    var updateAuth: Boolean = false

    var region = 0
    var regionName: String = ""


    var blockNum: String = ""

    /**
     * Stays 0 and localSaved stays false until the caller records a local copy.
     */
    var localBlockId: Long = 0

    var localSaved: Boolean = false

    companion object {
        val TYPE_BLOCK = 0              //地块
        val TYPE_TRACK = 1              //农机轨迹
    }


}
