package com.ixdenix.ags.repo.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A work group kept on the device (table team). */
@Entity(tableName = "team")
class LocalGroup(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long,
    @ColumnInfo(name = "team_id") var teamId: Long,
    @ColumnInfo(name = "team_name") var teamName: String
)
