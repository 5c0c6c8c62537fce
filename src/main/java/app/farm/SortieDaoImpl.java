/*
 * Gives DrugDao its team table of LocalGroup rows: getAll maps every row, insertAll adds a whole
 * list in one transaction, and deleteAll empties the table. Both write statements are compiled
 * once in the constructor against the shared RoomDatabase and reused on each call.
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
import com.ixdenix.ags.repo.db.LocalGroup;
import java.util.ArrayList;
import java.util.List;

/** DrugDao on the team table. */
public final class SortieDaoImpl implements DrugDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalGroup> __insertionAdapterOfLocalGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SortieDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalGroup = new EntityInsertionAdapter<LocalGroup>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row that breaks a constraint fail the insert; an id of 0 becomes NULL
        // so SQLite assigns the row id.
        return "INSERT OR ABORT INTO `team` (`_id`,`team_id`,`team_name`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalGroup value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTeamId());
        stmt.bindString(3, value.getTeamName());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM team";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<LocalGroup> groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // All groups go in within one transaction: if any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the whole list, so none of it is kept.
    try {
      __insertionAdapterOfLocalGroup.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Borrowed for this call and released in finally, after the transaction ends, so the next call
    // can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, since deleteAll returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<LocalGroup> getAll() {
    final String _sql = "SELECT * FROM team";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name before the loop; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTeamId = CursorUtil.getColumnIndexOrThrow(_cursor, "team_id");
      final int _cursorIndexOfTeamName = CursorUtil.getColumnIndexOrThrow(_cursor, "team_name");
      final List<LocalGroup> _result = new ArrayList<LocalGroup>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Each row becomes a LocalGroup in _id, team_id, team_name order; an empty table gives an
        // empty list, never null.
        final LocalGroup _item = new LocalGroup(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getLong(_cursorIndexOfTeamId),
            _cursor.getString(_cursorIndexOfTeamName));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are freed even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
