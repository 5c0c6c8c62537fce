package com.ixdenix.ags.repo.net.model

//地块信息
class BlockInfo(
        val blockId: Long,
        val blockName: String,
        val boundary: Array<DoubleArray>,
        val calibPoints: DoubleArray,
        val area: Float,
        val farmerName:String?,
        val farmerPhone:String?,
        val mergeWhenExistPhone: Boolean?,
        val altitude: Array<DoubleArray>? = null
)
