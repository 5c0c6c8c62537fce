package app.farm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixdenix.ags.repo.db.LocalBlock

/** The block table; AppDatabase.getBlockDao. */
@Dao
interface BufferedSorties {
    /** Inserts the block, or replaces the row with the same id; gives the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(block: LocalBlock): Long

    @Query("SELECT * FROM block WHERE remote_block_id = :remoteBlockId LIMIT 1")
    fun findByRemoteId(remoteBlockId: Long): LocalBlock?

    /** Blocks the server does not have yet. */
    @Query("SELECT * FROM block WHERE remote_block_id = 0")
    fun getUnsynced(): List<LocalBlock>

    @Query("SELECT * FROM block WHERE remote_block_id IN (:remoteBlockIds)")
    fun findByRemoteIds(remoteBlockIds: List<Long>): List<LocalBlock>

    @Query("DELETE FROM block WHERE remote_block_id = :remoteBlockId")
    fun deleteByRemoteId(remoteBlockId: Long): Int
}
