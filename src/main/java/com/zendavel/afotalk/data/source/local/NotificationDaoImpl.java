/*
 * Keeps notification rows in a Room-managed SQLite table named `notification` and exposes them
 * through the SessionLocalStore interface. The write methods (clear all, set the read flag by
 * message id, insert a batch, delete by message id) run synchronously on the calling thread. Each
 * write runs in its own transaction, and each except the batch insert reuses a shared compiled
 * statement. The read methods return RxJava Singles that run their query only when subscribed.
 * Each NotificationInfo maps to thirteen columns, and the insert binding and both cursor readers
 * follow the same column order.
 */
package com.zendavel.afotalk.data.source.local;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.zendavel.afotalk.device.repository.NotificationInfo;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class NotificationDaoImpl implements SessionLocalStore {
  /**
   * Database that owns every statement, query and transaction in this class; it is passed to each
   * adapter and shared statement built in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Batch insert adapter used by saveSessionContacts; it inserts with conflict handling set to
   * IGNORE.
   */
  private final EntityInsertionAdapter<NotificationInfo> __insertionAdapterOfNotificationInfo_1;

  /**
   * Shared UPDATE that sets is_read for rows matching one message_id; it backs setSessionState.
   */
  private final SharedSQLiteStatement __preparedStmtOfReadAllNotification;

  /**
   * Shared DELETE of every row; it backs clearSession.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllNotification;

  /**
   * Shared DELETE of the rows matching one message_id; it backs removeSessionContact.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMessageId;

  public NotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    new EntityInsertionAdapter<NotificationInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `notification` (`id`,`created_at`,`to_target_ids`,`message`,`message_id`,`from_id`,`is_read`,`device_code`,`display_name`,`target_display_name`,`target_device_id`,`device_id`,`event`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationInfo value) {
        stmt.bindLong(1, value.getNotificationId());
        if (value.getCreatedAt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCreatedAt());
        }
        if (value.getToTargetIds() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getToTargetIds());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessageId());
        }
        if (value.getFromId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFromId());
        }
        final int _tmp;
        _tmp = value.isRead() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getDeviceCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceCode());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDisplayName());
        }
        if (value.getTargetDisplayName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTargetDisplayName());
        }
        if (value.getTargetDeviceId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTargetDeviceId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceId());
        }
        if (value.getEvent() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getEvent());
        }
      }
    };
    // Builds the adapter that turns a NotificationInfo into one INSERT OR IGNORE row; under SQLite
    // rules, a row that breaks a table constraint is skipped without an error and the other rows
    // still go in.
    this.__insertionAdapterOfNotificationInfo_1 = new EntityInsertionAdapter<NotificationInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL and keeps any other value, so an id of 0 becomes
        // NULL in the column while an id of 5 is stored as 5.
        return "INSERT OR IGNORE INTO `notification` (`id`,`created_at`,`to_target_ids`,`message`,`message_id`,`from_id`,`is_read`,`device_code`,`display_name`,`target_display_name`,`target_device_id`,`device_id`,`event`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationInfo value) {
        // Parameter numbers follow the column list in the query above, 1 for id through 13 for
        // event; adding or reordering a column means changing both places and the cursor readers.
        stmt.bindLong(1, value.getNotificationId());
        // Each nullable string field becomes SQL NULL when it is null, so no field is ever written
        // as the text "null".
        if (value.getCreatedAt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCreatedAt());
        }
        if (value.getToTargetIds() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getToTargetIds());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        if (value.getMessageId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessageId());
        }
        if (value.getFromId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFromId());
        }
        // The boolean read flag is stored as an integer, true as 1 and false as 0; the readers
        // below turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.isRead() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.getDeviceCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceCode());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDisplayName());
        }
        if (value.getTargetDisplayName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTargetDisplayName());
        }
        if (value.getTargetDeviceId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTargetDeviceId());
        }
        if (value.getDeviceId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getDeviceId());
        }
        if (value.getEvent() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getEvent());
        }
      }
    };
    // Takes two parameters: the read flag as 1 or 0 first, then the message id.
    this.__preparedStmtOfReadAllNotification = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE notification SET is_read = ? WHERE message_id = ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE notification SET is_read = 1";
        return _query;
      }
    };
    // Has no WHERE clause, so it empties the whole table.
    this.__preparedStmtOfDeleteAllNotification = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notification";
        return _query;
      }
    };
    // Removes every row with the given message_id, which may be zero, one or several rows.
    this.__preparedStmtOfDeleteByMessageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM notification WHERE message_id = ?";
        return _query;
      }
    };
  }

  /**
   * Deletes every notification row in one transaction on the calling thread; it returns nothing,
   * so callers cannot tell how many rows were removed.
   */
  @Override
  public void clearSession() {
    // Room throws here if the call is made inside a suspending (coroutine) transaction, because
    // this blocking write cannot join one.
    __db.assertNotSuspendingTransaction();
    // Acquires the shared compiled statement; it must be released in the finally block below so
    // that later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNotification.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached because the delete threw, ending the
      // transaction rolls the delete back.
      __db.endTransaction();
      __preparedStmtOfDeleteAllNotification.release(_stmt);
    }
  }

  /**
   * Sets is_read on every row whose message_id equals messageId; the name suggests marking all
   * rows, but the SQL only touches matching rows.
   */
  @Override
  public void setSessionState(boolean isRead, String messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfReadAllNotification.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = isRead ? 1 : 0;
    // The read flag is bound as 1 or 0, matching how insert stores it.
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // A null messageId binds SQL NULL, and since `message_id = NULL` is never true in SQL, the
    // update then changes no rows.
    if (messageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, messageId);
    }
    __db.beginTransaction();
    try {
      // The count of updated rows is discarded, so a messageId with no matching rows looks the
      // same to the caller as a successful update.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so its bound values stay in
      // place until the update is finished.
      __preparedStmtOfReadAllNotification.release(_stmt);
    }
  }

  /**
   * Returns the number of unread rows (is_read = 0) whose target_device_id equals deviceId, not an
   * id; for example, three unread rows and one read row for a device give 3.
   */
  @Override
  public Single<Long> getSessionId(String deviceId) {
    final String _sql = "SELECT count(*) FROM notification WHERE target_device_id = ? AND is_read = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null deviceId, `target_device_id = NULL` matches nothing, so the Single emits 0.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // The query runs on whichever thread subscribes, and it runs again on each new subscription
    // using the same bound argument.
    return RxRoom.createSingle(new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // count(*) returns exactly one row, so the first row holds the total.
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // An empty or null result is reported through the Single as EmptyResultSetException
          // rather than emitted as null, since RxJava Singles cannot carry null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned to Room only when this callable is garbage-collected, which
      // lets repeated subscriptions reuse the same bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Inserts the whole list in a single transaction, so either all the accepted rows are committed
   * or, if an exception escapes, none are.
   */
  @Override
  public void saveSessionContacts(List<NotificationInfo> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Because the adapter uses INSERT OR IGNORE, rows that conflict with existing ones are
      // skipped and the existing data is kept.
      __insertionAdapterOfNotificationInfo_1.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the rows for one message_id in its own transaction on the calling thread.
   */
  @Override
  public void removeSessionContact(String messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMessageId.acquire();
    int _argIndex = 1;
    // A null messageId binds SQL NULL, which matches no row, so nothing is deleted.
    if (messageId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, messageId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMessageId.release(_stmt);
    }
  }

  /**
   * Emits the single row with the greatest created_at; the Single fails with
   * EmptyResultSetException when the table is empty.
   */
  @Override
  public Single<NotificationInfo> getSessionContact() {
    // created_at is bound as a string, so the ordering compares text; for example, "9" sorts after
    // "10". The ordering matches time order only if stored values compare that way as text.
    final String _sql = "SELECT * FROM notification ORDER BY notification.created_at DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<NotificationInfo>() {
      @Override
      public NotificationInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name and not by position, and a missing column throws at
          // once; this keeps the reader correct when SELECT * returns columns in a different
          // order.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfToTargetIds = CursorUtil.getColumnIndexOrThrow(_cursor, "to_target_ids");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_id");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfTargetDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_display_name");
          final int _cursorIndexOfTargetDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_device_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final NotificationInfo _result;
          // LIMIT 1 means at most one row; only that row is read.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpToTargetIds;
            _tmpToTargetIds = _cursor.getString(_cursorIndexOfToTargetIds);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            // Any nonzero stored value becomes true, matching the 1/0 written on insert.
            _tmpIsRead = _tmp != 0;
            final String _tmpDeviceCode;
            _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpTargetDisplayName;
            _tmpTargetDisplayName = _cursor.getString(_cursorIndexOfTargetDisplayName);
            final String _tmpTargetDeviceId;
            _tmpTargetDeviceId = _cursor.getString(_cursorIndexOfTargetDeviceId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            // The constructor arguments follow the same thirteen-column order as the insert
            // binding.
            _result = new NotificationInfo(_tmpId,_tmpCreatedAt,_tmpToTargetIds,_tmpMessage,_tmpMessageId,_tmpFromId,_tmpIsRead,_tmpDeviceCode,_tmpDisplayName,_tmpTargetDisplayName,_tmpTargetDeviceId,_tmpDeviceId,_tmpEvent);
          } else {
            _result = null;
          }
          // An empty table leaves _result null, which is turned into an error here instead of
          // being emitted.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled zero-argument query to Room when the callable is garbage-collected.
        _statement.release();
      }
    });
  }

  /**
   * Emits every row, newest created_at first, using the same text ordering as getSessionContact;
   * an empty table gives an empty list, not an error.
   */
  @Override
  public Single<List<NotificationInfo>> getSessionContacts() {
    final String _sql = "SELECT * FROM notification ORDER BY notification.created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<NotificationInfo>>() {
      @Override
      public List<NotificationInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfToTargetIds = CursorUtil.getColumnIndexOrThrow(_cursor, "to_target_ids");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
          final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_id");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "is_read");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfTargetDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_display_name");
          final int _cursorIndexOfTargetDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_device_id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          // The list is pre-sized to the cursor's row count so that adding rows does not resize
          // it.
          final List<NotificationInfo> _result = new ArrayList<NotificationInfo>(_cursor.getCount());
          // moveToNext starts before the first row, so this loop visits each row once and skips
          // the body when there are none.
          while(_cursor.moveToNext()) {
            final NotificationInfo _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpToTargetIds;
            _tmpToTargetIds = _cursor.getString(_cursorIndexOfToTargetIds);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpFromId;
            _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final String _tmpDeviceCode;
            _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpTargetDisplayName;
            _tmpTargetDisplayName = _cursor.getString(_cursorIndexOfTargetDisplayName);
            final String _tmpTargetDeviceId;
            _tmpTargetDeviceId = _cursor.getString(_cursorIndexOfTargetDeviceId);
            final String _tmpDeviceId;
            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            _item = new NotificationInfo(_tmpId,_tmpCreatedAt,_tmpToTargetIds,_tmpMessage,_tmpMessageId,_tmpFromId,_tmpIsRead,_tmpDeviceCode,_tmpDisplayName,_tmpTargetDisplayName,_tmpTargetDeviceId,_tmpDeviceId,_tmpEvent);
            _result.add(_item);
          }
          // The list is built fresh on each subscription, so changing it does not affect the table
          // or later results.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when the callable is garbage-collected, as the other read
      // methods do.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
