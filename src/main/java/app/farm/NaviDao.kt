package app.farm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixdenix.ags.repo.db.LocalPlan

/** The navi table (plans); AppDatabase.getNaviDao. */
@Dao
interface NaviDao {
    /** Inserts the plan, or replaces the row with the same id; gives the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(plan: LocalPlan): Long

    @Query("SELECT * FROM navi WHERE _id = :localPlanId")
    fun getById(localPlanId: Long): LocalPlan?

    @Query("SELECT * FROM navi WHERE remote_plan_id = :planId LIMIT 1")
    fun findByPlanId(planId: Long): LocalPlan?

    /** The newest plan made at or before [time]. */
    @Query("SELECT * FROM navi WHERE createTime <= :time ORDER BY createTime DESC, _id DESC LIMIT 1")
    fun findBefore(time: Long): LocalPlan?

    /** Plans the server does not have, or has in an older form. */
    @Query("SELECT * FROM navi WHERE remote_plan_id = 0 OR need_update = 1")
    fun getUnsynced(): List<LocalPlan>

    @Query("UPDATE navi SET remote_block_id = :blockId WHERE local_block_id = :localBlockId")
    fun setBlockId(localBlockId: Long, blockId: Long): Int
}
