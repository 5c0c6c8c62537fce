package app.farm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixdenix.ags.repo.db.LocalSortie

/** The sortie table; AppDatabase.getSortieDao. */
@Dao
interface TrackPlanDao {
    /** Inserts the sortie, replacing the row of the same drone and sortie number; gives the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sortie: LocalSortie): Long

    /** The routes flown on a block, oldest sortie first. */
    @Query("SELECT routes FROM sortie WHERE (remote_block_id != 0 AND remote_block_id = :blockId) OR (local_block_id != 0 AND local_block_id = :localBlockId) ORDER BY start_time")
    fun getRoutes(blockId: Long, localBlockId: Long): List<String>

    /** Sorties the server does not have yet. */
    @Query("SELECT * FROM sortie WHERE uploaded = 0")
    fun getUnsynced(): List<LocalSortie>

    @Query("UPDATE sortie SET uploaded = 1 WHERE _id = :id")
    fun setUploaded(id: Long): Int

    @Query("UPDATE sortie SET remote_block_id = :blockId WHERE local_block_id = :localBlockId")
    fun setBlockId(localBlockId: Long, blockId: Long): Int

    @Query("UPDATE sortie SET remote_plan_id = :planId WHERE local_plan_id = :localPlanId")
    fun setPlanId(localPlanId: Long, planId: Long): Int
}
