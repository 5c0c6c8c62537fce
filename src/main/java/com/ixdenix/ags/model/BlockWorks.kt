/*
 * Carries one plot's work record: its ids, progress, sprayed area, display names, completion flag
 * and operator names. As a data class, its equals, hashCode and copy compare every constructor
 * field.
 */
package com.ixdenix.ags.model

data class BlockWorks(
    var workId: Long,
    var blockId: Long,
    var accountId: Long,
    var groupId: Long,

    var updateTime: Long,
    var workPercent: Int,

    var sprayArea: Float,

    var blockName: String,
    var area: Float,
    //所属群组
    var groupName: String,

    var taskName: String,
    var region: Int,
    var regionName: String,

    //是否完成
    var isComplete: Boolean,
    var search: String,


    var blockNum: String,


    var operUserNames: List<String>,
    val farmerName: String?
) {


}
