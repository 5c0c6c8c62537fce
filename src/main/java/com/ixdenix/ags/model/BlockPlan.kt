/*
 * Joins a plot's geometry with one farming plan's ids and its progress percent. The local ids
 * default to 0 until saved, and toString and uniqueId build strings from these fields.
 */
package com.ixdenix.ags.model

class BlockPlan(
    val blockId: Long,
    val blockType: Int,
    val tool: Int,
    val blockName: String,
    val boundary: Array<DoubleArray>,
    val calibPoints: DoubleArray,
    val area: Float,
    val blockNum: String,
    val createTime: Long,
    var workPercent: Int,

    val planId: Long,
    val workId: Long,
    var additional: String?,
    val altitude: Array<DoubleArray>? = null
) {
    var farmerName : String? = null

    var farmerPhone : String? = null

    //保存的地块在本地的id
    var localBlockId : Long = 0
    //保存的农事计划在本地的id
    var localPlanId : Long = 0

    override fun toString(): String {
        // Shows each server id with its local id in parentheses, the additional text in brackets
        // and the area to two decimals.
        return String.format(
            "BP: %d(%d):%s,%d(%d),[%s]:%d,%d,%d,%.2f,%s,%d,%d,%s,%s", blockId, localBlockId, blockName, planId, localPlanId, additional, workPercent, blockType, tool,
            area,
            blockNum, createTime, workId , farmerPhone, farmerName
        )
    }

    /**
     * Joins the server and local block ids with a hyphen, e.g. blockId 12 and localBlockId 5 give
     * "12-5".
     */
    fun uniqueId() : String{
        return blockId.toString() + "-" + localBlockId
    }

}
