/*
 * Gives BufferedSorties its block table of LocalBlock rows over one RoomDatabase. insert and
 * deleteByRemoteId each run in their own transaction with statements compiled once in the
 * constructor. The three lookups build a RoomSQLiteQuery, bind the server ids and pass it to
 * __query, which turns every row into a LocalBlock and releases the query. The insert SQL column
 * list, the bind indexes and the argument order in __query must stay aligned, since a shifted
 * index silently stores a value in the wrong column.
 */
package app.farm;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.ixdenix.ags.repo.db.LocalBlock;
import java.util.ArrayList;
import java.util.List;

/** BufferedSorties on the block table. */
public final class TeamDaoImpl implements BufferedSorties {
  private final RoomDatabase __db;

  /**
   * Compiled insert for one LocalBlock; createQuery names 17 columns and bind fills them in the
   * same order.
   */
  private final EntityInsertionAdapter<LocalBlock> __insertionAdapterOfLocalBlock;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByRemoteId;

  public TeamDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalBlock = new EntityInsertionAdapter<LocalBlock>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is bound as NULL, so SQLite assigns a new row id; a known id replaces that
        // row whole. PlanStore.saveBlock relies on this, passing 0 for a block it has never kept.
        return "INSERT OR REPLACE INTO `block` (`_id`,`tool`,`type`,`block_name`,`area`,`boundary`,`calib_point`,`remote_block_id`,`user_id`,`group_id`,`farmer_name`,`farmer_phone`,`altitude`,`lat`,`lng`,`create_time`,`update_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalBlock value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTool());
        stmt.bindLong(3, value.getType());
        stmt.bindString(4, value.getBlockName());
        stmt.bindDouble(5, value.getArea());
        stmt.bindString(6, value.getBoundary());
        stmt.bindString(7, value.getCalibPoint());
        stmt.bindLong(8, value.getRemoteBlockId());
        stmt.bindLong(9, value.getUserId());
        stmt.bindLong(10, value.getGroupId());
        // Of the text columns bound here, only farmer name and phone are checked for null: a null
        // is bound as SQL NULL, and __query maps it back to null.
        if (value.getFarmerName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFarmerName());
        }
        if (value.getFarmerPhone() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFarmerPhone());
        }
        stmt.bindString(13, value.getAltitude());
        stmt.bindDouble(14, value.getLat());
        stmt.bindDouble(15, value.getLng());
        stmt.bindLong(16, value.getCreateTime());
        stmt.bindLong(17, value.getUpdateTime());
      }
    };
    this.__preparedStmtOfDeleteByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM block WHERE remote_block_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final LocalBlock block) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new or replaced row id, which PlanStore.saveBlock stores as the block's localBlockId.
      long _result = __insertionAdapterOfLocalBlock.insertAndReturnId(block);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByRemoteId(final long remoteBlockId) {
    __db.assertNotSuspendingTransaction();
    // Borrowed shared statement, released in finally after the transaction closes so the next call
    // can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRemoteId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, remoteBlockId);
    __db.beginTransaction();
    try {
      // Counts the rows deleted. Blocks the server lacks hold remote_block_id 0, so passing 0
      // would delete every one of them.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRemoteId.release(_stmt);
    }
  }

  @Override
  public LocalBlock findByRemoteId(final long remoteBlockId) {
    // LIMIT 1: if several rows share a server id, only one of them is returned, in no fixed order.
    final String _sql = "SELECT * FROM block WHERE remote_block_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, remoteBlockId);
    final List<LocalBlock> _result = __query(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<LocalBlock> getUnsynced() {
    // Blocks still lacking a server id; PlanStore.upload sends each one and then rewrites it
    // through saveBlock.
    final String _sql = "SELECT * FROM block WHERE remote_block_id = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __query(_statement);
  }

  @Override
  public List<LocalBlock> findByRemoteIds(final List<Long> remoteBlockIds) {
    // The IN list is built at run time with one placeholder per id. Example: [7, 9] gives IN (?,?)
    // with 7 bound at 1 and 9 at 2; an empty list gives IN () with no arguments.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM block WHERE remote_block_id IN (");
    final int _inputSize = remoteBlockIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : remoteBlockIds) {
      // A null id is bound as SQL NULL, which equals no row, so it adds nothing to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return __query(_statement);
  }

  /** Runs a SELECT * on block and reads every row; releases the statement. */
  private List<LocalBlock> __query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws at
      // once.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTool = CursorUtil.getColumnIndexOrThrow(_cursor, "tool");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfBlockName = CursorUtil.getColumnIndexOrThrow(_cursor, "block_name");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfBoundary = CursorUtil.getColumnIndexOrThrow(_cursor, "boundary");
      final int _cursorIndexOfCalibPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "calib_point");
      final int _cursorIndexOfRemoteBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_block_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfFarmerName = CursorUtil.getColumnIndexOrThrow(_cursor, "farmer_name");
      final int _cursorIndexOfFarmerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "farmer_phone");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // Sized to the cursor's row count up front; no match gives an empty list, never null.
      final List<LocalBlock> _result = new ArrayList<LocalBlock>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Area is read as float, while lat and lng are read as double; farmer name and phone are
        // tested for NULL first, matching the bindNull path of insert.
        final LocalBlock _item = new LocalBlock(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfTool),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.getString(_cursorIndexOfBlockName),
            _cursor.getFloat(_cursorIndexOfArea),
            _cursor.getString(_cursorIndexOfBoundary),
            _cursor.getString(_cursorIndexOfCalibPoint),
            _cursor.getLong(_cursorIndexOfRemoteBlockId),
            _cursor.getLong(_cursorIndexOfUserId),
            _cursor.getLong(_cursorIndexOfGroupId),
            _cursor.isNull(_cursorIndexOfFarmerName) ? null : _cursor.getString(_cursorIndexOfFarmerName),
            _cursor.isNull(_cursorIndexOfFarmerPhone) ? null : _cursor.getString(_cursorIndexOfFarmerPhone),
            _cursor.getString(_cursorIndexOfAltitude),
            _cursor.getDouble(_cursorIndexOfLat),
            _cursor.getDouble(_cursorIndexOfLng),
            _cursor.getLong(_cursorIndexOfCreateTime),
            _cursor.getLong(_cursorIndexOfUpdateTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed even if building a row throws, so _statement must not be
      // used after __query returns.
      _cursor.close();
      _statement.release();
    }
  }
}
