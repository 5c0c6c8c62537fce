/*
 * Holds one block's work record as a Kotlin data class, with progress, area, boundary and people
 * lists. Every field is mutable and non-null except farmerName and farmerPhone, which are
 * read-only and nullable.
 */
package com.ixdenix.ags.model

/**
 * The generated equals and hashCode compare the boundary and calibPoints arrays by reference, not
 * by content.
 */
data class BlockWorksDetail(var workId: Long, var blockId: Long, var taskId: Long, var updateTime: Long, var workPercent: Int, var sprayArea: Float, var boundary: Array<DoubleArray>, var calibPoints: DoubleArray, var blockName: String, var area: Float, var groupName: String, var groupId: Long, var taskName: String, var isComplete: Boolean, var region: Int, var regionName: String, var drugQuantity: Float, var flightCount: Int, var createTime: Long, var workNum: String, var cropNames: MutableList<String>, var workTypeNames: MutableList<String>, var operUserNames: MutableList<String>, val farmerName: String?, val farmerPhone: String?
)
