/*
 * Writes and reads rows of the sortie table through Room. insert stores a whole LocalSortie, three
 * reusable UPDATE statements mark rows as uploaded or fill in server ids for local plans and
 * blocks, and two queries read back a block's routes and the rows not yet uploaded. Each write
 * runs in its own transaction. Each pooled statement, query and cursor is released in a finally
 * block, so it is freed even after an error.
 */
package app.farm;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.ixdenix.ags.repo.db.LocalSortie;
import java.util.ArrayList;
import java.util.List;

/** TrackPlanDao on the sortie table. */
public final class BlockDaoImpl implements TrackPlanDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalSortie> __insertionAdapterOfLocalSortie;

  /**
   * Each statement is held for reuse: acquire hands out the cached statement unless another call
   * holds it, and release returns it.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUploaded;

  private final SharedSQLiteStatement __preparedStmtOfSetBlockId;

  private final SharedSQLiteStatement __preparedStmtOfSetPlanId;

  public BlockDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalSortie = new EntityInsertionAdapter<LocalSortie>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a row that has the same _id. nullif(?, 0) passes NULL for an id of
        // 0, so a new sortie is not stored under key 0, while any other id replaces the row that
        // has it.
        return "INSERT OR REPLACE INTO `sortie` (`_id`,`sortie`,`sprayWidth`,`crop`,`drug`,`work_area`,`track`,`routes`,`pos`,`local_plan_id`,`local_block_id`,`remote_plan_id`,`remote_block_id`,`additional`,`drone_id`,`start_time`,`duration`,`percent`,`odometer`,`group_id`,`user_id`,`uploaded`,`uploaded_vendor`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalSortie value) {
        // Positions 1 to 23 follow the column list above, so a change to one needs the same change
        // to the other.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSortie());
        stmt.bindDouble(3, value.getSprayWidth());
        stmt.bindLong(4, value.getCrop());
        stmt.bindDouble(5, value.getDrug());
        stmt.bindDouble(6, value.getWorkArea());
        stmt.bindString(7, value.getTrack());
        stmt.bindString(8, value.getRoutes());
        stmt.bindString(9, value.getPos());
        stmt.bindLong(10, value.getLocalPlanId());
        stmt.bindLong(11, value.getLocalBlockId());
        stmt.bindLong(12, value.getRemotePlanId());
        stmt.bindLong(13, value.getRemoteBlockId());
        stmt.bindString(14, value.getAdditional());
        stmt.bindString(15, value.getDroneId());
        stmt.bindLong(16, value.getStartTime());
        stmt.bindLong(17, value.getDuration());
        stmt.bindLong(18, value.getPercent());
        stmt.bindLong(19, value.getOdometer());
        stmt.bindLong(20, value.getGroupId());
        stmt.bindLong(21, value.getUserId());
        // Booleans are stored as 1 or 0, and getUnsynced reads any nonzero value back as true.
        final int _tmp = value.getUploaded() ? 1 : 0;
        stmt.bindLong(22, _tmp);
        final int _tmp_1 = value.getUploadedVendor() ? 1 : 0;
        stmt.bindLong(23, _tmp_1);
      }
    };
    this.__preparedStmtOfSetUploaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sortie SET uploaded = 1 WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetBlockId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sortie SET remote_block_id = ? WHERE local_block_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPlanId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sortie SET remote_plan_id = ? WHERE local_plan_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final LocalSortie sortie) {
    // Room's guard against blocking calls made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the inserted row's rowid. The transaction commits only if the insert did not
      // throw.
      long _result = __insertionAdapterOfLocalSortie.insertAndReturnId(sortie);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int setUploaded(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUploaded.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    // Returns the number of rows changed, which is 0 when no row has the id.
    return __update(__preparedStmtOfSetUploaded, _stmt);
  }

  @Override
  public int setBlockId(final long localBlockId, final long blockId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBlockId.acquire();
    int _argIndex = 1;
    // The parameter order is the reverse of the method's: SET takes blockId first and WHERE takes
    // localBlockId second. For example, setBlockId(7, 42) sets remote_block_id 42 on the rows
    // whose local_block_id is 7.
    _stmt.bindLong(_argIndex, blockId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localBlockId);
    return __update(__preparedStmtOfSetBlockId, _stmt);
  }

  @Override
  public int setPlanId(final long localPlanId, final long planId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPlanId.acquire();
    int _argIndex = 1;
    // As in setBlockId, setPlanId(3, 90) writes remote_plan_id 90 to every row with local_plan_id
    // 3.
    _stmt.bindLong(_argIndex, planId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localPlanId);
    return __update(__preparedStmtOfSetPlanId, _stmt);
  }

  /** Runs a bound UPDATE in a transaction and hands the statement back. */
  private int __update(final SharedSQLiteStatement _shared, final SupportSQLiteStatement _stmt) {
    __db.beginTransaction();
    try {
      // executeUpdateDelete gives the count of changed rows, and each setter returns that count.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released even when the update throws, so the shared statement is free for the next caller.
      _shared.release(_stmt);
    }
  }

  @Override
  public List<String> getRoutes(final long blockId, final long localBlockId) {
    // The != 0 guards keep an unset id from matching. For example, getRoutes(0, 7) returns only
    // the rows with local_block_id 7, not every row whose remote_block_id is still 0. Rows come in
    // ascending start_time order.
    final String _sql = "SELECT routes FROM sortie WHERE (remote_block_id != 0 AND remote_block_id = ?) OR (local_block_id != 0 AND local_block_id = ?) ORDER BY start_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, blockId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, localBlockId);
    __db.assertNotSuspendingTransaction();
    // The cursor is neither copied nor tied to a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count, and a NULL routes value stays a null entry.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed whether reading succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocalSortie> getUnsynced() {
    // A sortie counts as unsynced until setUploaded marks it.
    final String _sql = "SELECT * FROM sortie WHERE uploaded = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name because SELECT * leaves their order to the schema. A missing
      // column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSortie = CursorUtil.getColumnIndexOrThrow(_cursor, "sortie");
      final int _cursorIndexOfSprayWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "sprayWidth");
      final int _cursorIndexOfCrop = CursorUtil.getColumnIndexOrThrow(_cursor, "crop");
      final int _cursorIndexOfDrug = CursorUtil.getColumnIndexOrThrow(_cursor, "drug");
      final int _cursorIndexOfWorkArea = CursorUtil.getColumnIndexOrThrow(_cursor, "work_area");
      final int _cursorIndexOfTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "track");
      final int _cursorIndexOfRoutes = CursorUtil.getColumnIndexOrThrow(_cursor, "routes");
      final int _cursorIndexOfPos = CursorUtil.getColumnIndexOrThrow(_cursor, "pos");
      final int _cursorIndexOfLocalPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_plan_id");
      final int _cursorIndexOfLocalBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_block_id");
      final int _cursorIndexOfRemotePlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_plan_id");
      final int _cursorIndexOfRemoteBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_block_id");
      final int _cursorIndexOfAdditional = CursorUtil.getColumnIndexOrThrow(_cursor, "additional");
      final int _cursorIndexOfDroneId = CursorUtil.getColumnIndexOrThrow(_cursor, "drone_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
      final int _cursorIndexOfOdometer = CursorUtil.getColumnIndexOrThrow(_cursor, "odometer");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
      final int _cursorIndexOfUploadedVendor = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_vendor");
      final List<LocalSortie> _result = new ArrayList<LocalSortie>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The constructor arguments run in the same order as the INSERT columns, and uploaded and
        // uploaded_vendor become true for any nonzero value.
        final LocalSortie _item = new LocalSortie(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfSortie),
            _cursor.getFloat(_cursorIndexOfSprayWidth),
            _cursor.getInt(_cursorIndexOfCrop),
            _cursor.getFloat(_cursorIndexOfDrug),
            _cursor.getFloat(_cursorIndexOfWorkArea),
            _cursor.getString(_cursorIndexOfTrack),
            _cursor.getString(_cursorIndexOfRoutes),
            _cursor.getString(_cursorIndexOfPos),
            _cursor.getLong(_cursorIndexOfLocalPlanId),
            _cursor.getLong(_cursorIndexOfLocalBlockId),
            _cursor.getLong(_cursorIndexOfRemotePlanId),
            _cursor.getLong(_cursorIndexOfRemoteBlockId),
            _cursor.getString(_cursorIndexOfAdditional),
            _cursor.getString(_cursorIndexOfDroneId),
            _cursor.getLong(_cursorIndexOfStartTime),
            _cursor.getLong(_cursorIndexOfDuration),
            _cursor.getInt(_cursorIndexOfPercent),
            _cursor.getInt(_cursorIndexOfOdometer),
            _cursor.getLong(_cursorIndexOfGroupId),
            _cursor.getLong(_cursorIndexOfUserId),
            _cursor.getInt(_cursorIndexOfUploaded) != 0,
            _cursor.getInt(_cursorIndexOfUploadedVendor) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
