/*
 * Stores and reads call-history rows in the `history` table through a Room database. The
 * constructor prepares one insertion adapter and three reusable statements. Each write method
 * acquires its statement, binds it, runs it inside a transaction and releases it. getHistory
 * builds a new query on every call, joins contacts by partner device id and maps each row into a
 * History. Every method first checks Room's rule against running inside a suspending transaction.
 * Writes commit only after the statement succeeds, so an exception leaves the database unchanged.
 */
package com.zendavel.videocall.data.source.local;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.zendavel.videocall.data.History;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDao_Impl implements HistoryDao {
  // Database that owns every statement below; all transactions in this class are begun and ended
  // on it.
  private final RoomDatabase __db;

  // Binds the nine History getters to the nine INSERT placeholders, in column order.
  private final EntityInsertionAdapter<History> __insertionAdapterOfHistory;

  // Shared statements are compiled once and handed out by acquire. Each user must release its
  // statement, which every method here does in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfTruncate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistory = new EntityInsertionAdapter<History>(__db) {
      @Override
      public String createQuery() {
        // OR FAIL makes a second insert with an existing session key throw a constraint error
        // instead of replacing the row. A null in any of the first five columns also fails,
        // because the table declares those columns NOT NULL.
        return "INSERT OR FAIL INTO `history` (`session`,`time`,`partner`,`action`,`status`,`hostDeviceId`,`displayName`,`deviceCode`,`avatarGlobal`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, History value) {
        // Placeholders are 1-based and follow the column list above. A null getter result is bound
        // as SQL NULL rather than skipped, so the indexes never shift.
        if (value.getSession() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSession());
        }
        if (value.getTime() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTime());
        }
        if (value.getPartner() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPartner());
        }
        if (value.getAction() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAction());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStatus());
        }
        if (value.getHostDeviceId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getHostDeviceId());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDisplayName());
        }
        if (value.getDeviceCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceCode());
        }
        if (value.getAvatarGlobal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAvatarGlobal());
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The four SET values take placeholders 1 to 4 and the session key comes last as 5; update
        // must bind in this order.
        final String _query = "UPDATE history SET time = ?, partner = ?, 'action' = ?, status = ? WHERE session = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTruncate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only the 50 newest rows by time. LIMIT -1 means no limit, so the subquery lists
        // every session after the first 50 in descending order. With 60 rows the 10 oldest are
        // deleted; with 50 or fewer, none are. time is TEXT, so "newest" follows string ordering.
        final String _query = "DELETE FROM history WHERE session IN (SELECT session FROM history ORDER BY history.time DESC LIMIT -1 OFFSET 50)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every history row and leaves contacts untouched.
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  @Override
  public void insert(final History entity) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistory.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String session, final String time, final String partner,
      final String action, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // Argument order differs from placeholder order: session is the first parameter but is bound
    // last, at index 5.
    int _argIndex = 1;
    if (time == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, time);
    }
    _argIndex = 2;
    if (partner == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, partner);
    }
    _argIndex = 3;
    if (action == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, action);
    }
    _argIndex = 4;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 5;
    if (session == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, session);
    }
    // A session that matches no row changes nothing and raises no error.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so a failing update still returns the statement for reuse.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void truncate() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfTruncate.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<History> getHistory() {
    // LEFT OUTER JOIN keeps history rows whose partner has no matching contact. GROUP BY session
    // collapses the extra rows that appear when several contacts share the same deviceId, leaving
    // one row per session.
    final String _sql = "SELECT * FROM history LEFT OUTER JOIN contacts ON history.partner = contacts.deviceId GROUP BY history.session ORDER BY history.time DESC ";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSession = CursorUtil.getColumnIndexOrThrow(_cursor, "session");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPartner = CursorUtil.getColumnIndexOrThrow(_cursor, "partner");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfHostDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostDeviceId");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceCode");
      final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarGlobal");
      final int _cursorIndexOfHostDeviceId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "hostDeviceId");
      final int _cursorIndexOfDeviceCode_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceCode");
      final int _cursorIndexOfDisplayName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
      final int _cursorIndexOfAvatarGlobal_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarGlobal");
      // getCount sizes the list in advance; an empty table yields an empty list, not null.
      final List<History> _result = new ArrayList<History>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final History _item;
        final String _tmpSession;
        _tmpSession = _cursor.getString(_cursorIndexOfSession);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        final String _tmpPartner;
        _tmpPartner = _cursor.getString(_cursorIndexOfPartner);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpHostDeviceId;
        _tmpHostDeviceId = _cursor.getString(_cursorIndexOfHostDeviceId);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpDeviceCode;
        _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
        final String _tmpAvatarGlobal;
        _tmpAvatarGlobal = _cursor.getString(_cursorIndexOfAvatarGlobal);
        // The joined contact columns are read but not used.
        _cursor.getString(_cursorIndexOfHostDeviceId_1);
        _cursor.getString(_cursorIndexOfDeviceCode_1);
        _cursor.getString(_cursorIndexOfDisplayName_1);
        _cursor.getString(_cursorIndexOfAvatarGlobal_1);
        // Constructor arguments follow the nine history columns in table order.
        _item = new History(_tmpSession,_tmpTime,_tmpPartner,_tmpAction,_tmpStatus,_tmpHostDeviceId,_tmpDisplayName,_tmpDeviceCode,_tmpAvatarGlobal);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
