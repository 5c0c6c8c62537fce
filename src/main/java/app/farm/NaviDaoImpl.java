/*
 * Reads and writes LocalPlan rows of the navi table for NaviDao through one RoomDatabase. The
 * writes, insert and setBlockId, each run in their own transaction with a statement compiled once
 * in the constructor. The four reads bind their arguments into a pooled RoomSQLiteQuery and hand
 * it to __query, which maps every row to a LocalPlan and releases the query. The column order in
 * the insert SQL, the bind indexes and the constructor order in __query must agree, so a new
 * column has to be added in all three places.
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
import com.ixdenix.ags.repo.db.LocalPlan;
import java.util.ArrayList;
import java.util.List;

/** NaviDao on the navi table. */
public final class NaviDaoImpl implements NaviDao {
  private final RoomDatabase __db;

  /**
   * Compiled insert for one LocalPlan; createQuery and bind together decide which value lands in
   * which column.
   */
  private final EntityInsertionAdapter<LocalPlan> __insertionAdapterOfLocalPlan;

  private final SharedSQLiteStatement __preparedStmtOfSetBlockId;

  public NaviDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalPlan = new EntityInsertionAdapter<LocalPlan>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a localPlanId of 0 into NULL, so SQLite assigns a fresh row id and insert
        // returns it; any other id names a row which, if present, OR REPLACE replaces whole.
        return "INSERT OR REPLACE INTO `navi` (`_id`,`mode`,`track`,`width`,`height`,`speed`,`drug_qty`,`drug_fix`,`remote_block_id`,`remote_plan_id`,`local_block_id`,`plan_param`,`createTime`,`need_update`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalPlan value) {
        // Index n fills the n-th column of the list above: 1 is _id and 14 is need_update.
        stmt.bindLong(1, value.getLocalPlanId());
        stmt.bindLong(2, value.getMode());
        stmt.bindString(3, value.getTrack());
        stmt.bindDouble(4, value.getWidth());
        stmt.bindDouble(5, value.getHeight());
        stmt.bindDouble(6, value.getSpeed());
        stmt.bindDouble(7, value.getDrugQty());
        stmt.bindLong(8, value.getDrugFix());
        stmt.bindLong(9, value.getBlockId());
        stmt.bindLong(10, value.getPlanId());
        stmt.bindLong(11, value.getLocalBlockId());
        stmt.bindString(12, value.getPlanParam());
        stmt.bindLong(13, value.getCreateTime());
        // SQLite has no boolean type, so need_update is kept as 1 or 0, the form getUnsynced tests
        // with need_update = 1.
        final int _tmp = value.getNeedUpdate() ? 1 : 0;
        stmt.bindLong(14, _tmp);
      }
    };
    this.__preparedStmtOfSetBlockId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE navi SET remote_block_id = ? WHERE local_block_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final LocalPlan plan) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // After commit the new or replaced row id comes back; PlanStore keeps it as the plan's
      // localPlanId.
      long _result = __insertionAdapterOfLocalPlan.insertAndReturnId(plan);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int setBlockId(final long localBlockId, final long blockId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and handed back in the finally block, so the next call
    // can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetBlockId.acquire();
    int _argIndex = 1;
    // Placeholders follow the SQL, not the parameter list: blockId fills SET at 1 and localBlockId
    // fills WHERE at 2. Example: setBlockId(4, 120) gives every plan with local_block_id 4 the
    // remote_block_id 120.
    _stmt.bindLong(_argIndex, blockId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, localBlockId);
    __db.beginTransaction();
    try {
      // The number of plans changed, 0 when no plan refers to that local block.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetBlockId.release(_stmt);
    }
  }

  @Override
  public LocalPlan getById(final long localPlanId) {
    final String _sql = "SELECT * FROM navi WHERE _id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localPlanId);
    final List<LocalPlan> _result = __query(_statement);
    // _id is unique, so the list holds at most one row; an unknown id gives null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public LocalPlan findByPlanId(final long planId) {
    final String _sql = "SELECT * FROM navi WHERE remote_plan_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, planId);
    final List<LocalPlan> _result = __query(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public LocalPlan findBefore(final long time) {
    // Ties on createTime go to the higher _id. Example: rows (id 3, time 1000) and (id 5, time
    // 1000) with time 1200 give row 5; time 999 gives null.
    final String _sql = "SELECT * FROM navi WHERE createTime <= ? ORDER BY createTime DESC, _id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    final List<LocalPlan> _result = __query(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<LocalPlan> getUnsynced() {
    // Matches plans never uploaded (no server id) and uploaded plans changed since, marked by
    // need_update.
    final String _sql = "SELECT * FROM navi WHERE remote_plan_id = 0 OR need_update = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __query(_statement);
  }

  /** Runs a SELECT * on navi and reads every row; releases the statement. */
  private List<LocalPlan> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfLocalPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "track");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfDrugQty = CursorUtil.getColumnIndexOrThrow(_cursor, "drug_qty");
      final int _cursorIndexOfDrugFix = CursorUtil.getColumnIndexOrThrow(_cursor, "drug_fix");
      final int _cursorIndexOfBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_block_id");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_plan_id");
      final int _cursorIndexOfLocalBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_block_id");
      final int _cursorIndexOfPlanParam = CursorUtil.getColumnIndexOrThrow(_cursor, "plan_param");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfNeedUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "need_update");
      // Sized to the row count up front; an empty result gives an empty list, never null.
      final List<LocalPlan> _result = new ArrayList<LocalPlan>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Width, height, speed and drug quantity are read back as float although insert binds them
        // as double.
        final LocalPlan _item = new LocalPlan(
            _cursor.getLong(_cursorIndexOfLocalPlanId),
            _cursor.getInt(_cursorIndexOfMode),
            _cursor.getString(_cursorIndexOfTrack),
            _cursor.getFloat(_cursorIndexOfWidth),
            _cursor.getFloat(_cursorIndexOfHeight),
            _cursor.getFloat(_cursorIndexOfSpeed),
            _cursor.getFloat(_cursorIndexOfDrugQty),
            _cursor.getInt(_cursorIndexOfDrugFix),
            _cursor.getLong(_cursorIndexOfBlockId),
            _cursor.getLong(_cursorIndexOfPlanId),
            _cursor.getLong(_cursorIndexOfLocalBlockId),
            _cursor.getString(_cursorIndexOfPlanParam),
            _cursor.getLong(_cursorIndexOfCreateTime),
            _cursor.getInt(_cursorIndexOfNeedUpdate) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run even when mapping throws, so callers
      // must not use _statement after __query returns.
      _cursor.close();
      _statement.release();
    }
  }
}
