package app.farm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ixdenix.ags.repo.db.LocalGroup

/** The team table (work groups cached for offline use); AppDatabase.getTeamDao. */
@Dao
interface DrugDao {
    @Query("SELECT * FROM team")
    fun getAll(): List<LocalGroup>

    @Insert
    fun insertAll(groups: List<LocalGroup>)

    @Query("DELETE FROM team")
    fun deleteAll()
}
