package com.ixdenix.ags.repo.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A block kept on the device (table block). boundary, calibPoint and altitude hold JSON; lat/lng is the
 * centre of the outer ring. remoteBlockId is 0 until the server has the block.
 */
@Entity(tableName = "block", indices = [Index(value = ["lat", "lng"])])
class LocalBlock(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long,
    var tool: Int,
    var type: Int,
    @ColumnInfo(name = "block_name") var blockName: String,
    var area: Float,
    var boundary: String,
    @ColumnInfo(name = "calib_point") var calibPoint: String,
    @ColumnInfo(name = "remote_block_id") var remoteBlockId: Long,
    @ColumnInfo(name = "user_id") var userId: Long,
    @ColumnInfo(name = "group_id") var groupId: Long,
    @ColumnInfo(name = "farmer_name") var farmerName: String?,
    @ColumnInfo(name = "farmer_phone") var farmerPhone: String?,
    var altitude: String,
    var lat: Double,
    var lng: Double,
    @ColumnInfo(name = "create_time") var createTime: Long,
    @ColumnInfo(name = "update_time") var updateTime: Long
)
