/*
 * Declares the Room database over four entity tables at schema version 13, with one DAO for each;
 * clearAllTables empties all four.
 */
package com.ixdenix.ags.repo.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.farm.BufferedSorties
import app.farm.DrugDao
import app.farm.NaviDao
import app.farm.TrackPlanDao

/** The device's store of groups, blocks, plans and sorties; Room opens it through AppDatabase_Impl. */
@Database(
    entities = [LocalGroup::class, LocalBlock::class, LocalPlan::class, LocalSortie::class],
    version = 13,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    /** Sorties. */
    abstract fun getSortieDao(): TrackPlanDao

    /** Blocks. */
    abstract fun getBlockDao(): BufferedSorties

    /** Plans. */
    abstract fun getNaviDao(): NaviDao

    /** Groups. */
    abstract fun getTeamDao(): DrugDao

    override fun clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread()
        val db = super.getOpenHelper().writableDatabase
        try {
            // All four deletes share one transaction, so a failure midway rolls every table back.
            super.beginTransaction()
            db.execSQL("DELETE FROM `team`")
            db.execSQL("DELETE FROM `block`")
            db.execSQL("DELETE FROM `navi`")
            db.execSQL("DELETE FROM `sortie`")
            super.setTransactionSuccessful()
        } finally {
            super.endTransaction()
            // Runs even after a failure: a full WAL checkpoint, then VACUUM unless an outer
            // transaction is still open, since VACUUM cannot run inside one.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }
}
