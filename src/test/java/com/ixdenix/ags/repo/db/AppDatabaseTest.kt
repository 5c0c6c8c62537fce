/*
 * Opens the Room database in a file named test.db, then checks its schema version across a reopen
 * and deletion of blocks by remote id. setUp gives each test a fresh handle and tearDown closes
 * it, so a test that reopens must assign the new handle to db.
 */
package com.ixdenix.ags.repo.db

import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The device's database on the SQLite Robolectric gives. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    private fun open(): AppDatabase =
        Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java, "test.db")
            .allowMainThreadQueries()
            .build()

    /**
     * Only the remote id varies, and the name follows it: for example, block(5) is named "field
     * 5".
     */
    private fun block(remoteBlockId: Long) = LocalBlock(
        0, 0, 0, "field $remoteBlockId", 1.5f, "[[30.0,120.0,30.1,120.0,30.1,120.1]]", "[]", remoteBlockId,
        7, 3, null, null, "", 30.05, 120.05, 1000, 1000
    )

    @Before
    fun setUp() {
        db = open()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun schemaOpensAtVersion13AndOpensAgain() {
        assertEquals(13, db.openHelper.writableDatabase.version)
        db.close()
        // A second open checks the identity hash written by the first.
        db = open()
        assertEquals(13, db.openHelper.writableDatabase.version)
    }

    @Test
    fun deletedBlockIsGoneLocally() {
        db.getBlockDao().insert(block(5))
        db.getBlockDao().insert(block(6))
        // Returns the number of rows removed. It is 1 here, so the lookup of ids 5 and 6 finds
        // only 6.
        assertEquals(1, db.getBlockDao().deleteByRemoteId(5))
        assertEquals(listOf(6L), db.getBlockDao().findByRemoteIds(listOf(5L, 6L)).map { it.remoteBlockId })
    }
}
