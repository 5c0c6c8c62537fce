package com.ixdenix.ags.repo.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A plan kept on the device (table navi), named as in Plan: localPlanId is the row id, planId and blockId
 * the server's (0 while it has none). needUpdate marks a plan changed offline.
 */
@Entity(tableName = "navi")
class LocalPlan(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var localPlanId: Long,
    @ColumnInfo(defaultValue = "1") var mode: Int,
    var track: String,
    var width: Float,
    var height: Float,
    var speed: Float,
    @ColumnInfo(name = "drug_qty") var drugQty: Float,
    @ColumnInfo(name = "drug_fix") var drugFix: Int,
    @ColumnInfo(name = "remote_block_id") var blockId: Long,
    @ColumnInfo(name = "remote_plan_id") var planId: Long,
    @ColumnInfo(name = "local_block_id") var localBlockId: Long,
    @ColumnInfo(name = "plan_param") var planParam: String,
    var createTime: Long,
    @ColumnInfo(name = "need_update") var needUpdate: Boolean
)
