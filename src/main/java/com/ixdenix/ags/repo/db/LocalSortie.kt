package com.ixdenix.ags.repo.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A sortie kept on the device (table sortie), one per drone and sortie number. track and routes hold
 * JSON; uploaded is set once the server has it.
 */
@Entity(tableName = "sortie", indices = [Index(value = ["drone_id", "sortie"], unique = true)])
class LocalSortie(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long,
    var sortie: Int,
    var sprayWidth: Float,
    var crop: Int,
    var drug: Float,
    @ColumnInfo(name = "work_area") var workArea: Float,
    var track: String,
    var routes: String,
    var pos: String,
    @ColumnInfo(name = "local_plan_id") var localPlanId: Long,
    @ColumnInfo(name = "local_block_id") var localBlockId: Long,
    @ColumnInfo(name = "remote_plan_id") var remotePlanId: Long,
    @ColumnInfo(name = "remote_block_id") var remoteBlockId: Long,
    var additional: String,
    @ColumnInfo(name = "drone_id") var droneId: String,
    @ColumnInfo(name = "start_time") var startTime: Long,
    var duration: Long,
    var percent: Int,
    var odometer: Int,
    @ColumnInfo(name = "group_id") var groupId: Long,
    @ColumnInfo(name = "user_id") var userId: Long,
    var uploaded: Boolean,
    @ColumnInfo(name = "uploaded_vendor") var uploadedVendor: Boolean
)
