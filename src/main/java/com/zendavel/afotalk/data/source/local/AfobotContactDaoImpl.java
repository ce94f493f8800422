/*
 * Stores and reads AfobotDeviceInfo contact rows in the afobot_contacts table through Room. The
 * constructor only prepares the SQL holders. Each write method then takes the same steps: acquire
 * its shared statement, bind parameters, run it inside its own transaction, and release the
 * statement in a finally block. The two read methods bind their query at call time and return an
 * RxJava Single. That Single runs the query and maps each row to a fresh AfobotDeviceInfo whenever
 * it is subscribed. Writes therefore run synchronously on the calling thread, while reads do
 * nothing until subscribed.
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

import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Write methods commit only when the statement returns normally. An exception skips
 * setTransactionSuccessful, so endTransaction rolls that write back and the exception reaches the
 * caller.
 */
public final class AfobotContactDaoImpl implements AfoBotContactDao {
    /**
     * Database that every statement, transaction and query in this class is tied to.
     */
    private final RoomDatabase __db;
    /**
     * Insert adapter with OR FAIL conflict handling; saveContact is its only caller.
     */
    private final EntityInsertionAdapter<AfobotDeviceInfo> __insertionAdapterOfAfobotDeviceInfo_1;
    /**
     * Holds the compiled UPDATE of the four profile columns for insertContact; acquire hands out
     * the cached statement, and release returns it for reuse.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateProfile;
    /**
     * Holds the compiled UPDATE of avatar_etag used by updateStatus.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;
    /**
     * Holds the compiled DELETE of one device_id used by deleteContact.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceId;
    /**
     * Holds the compiled unconditional DELETE used by deleteAll.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only creates the holders; each SQL text is compiled against the database when its statement
     * is first acquired.
     */
    public AfobotContactDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The OR REPLACE adapter is built but not kept; inserts go through the OR FAIL adapter.
        new EntityInsertionAdapter<AfobotDeviceInfo>(__db) {
            @Override
            public String createQuery() {
                // The column list fixes the bind order: bind index 1 is id, 2 is device_code, and
                // so on up to 13 for locale, so the bind code below must follow exactly this
                // order. nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick the key
                // when id is the table's integer primary key.
                return "INSERT OR REPLACE INTO `afobot_contacts` (`id`,`device_code`,`access_control_mode`,`device_name`,`device_token`,`device_id`,`avatar_global`,`avatar_etag`,`avatar_cn`,`display_name`,`device_type`,`model_name`,`locale`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AfobotDeviceInfo value) {
                // The id is always bound as a number, with no null branch; for example, id 0
                // reaches the table as NULL through nullif in the SQL.
                statement.bindLong(1, value.getId());
                // bindString does not accept null, so each nullable text field takes this branch
                // and is bound as SQL NULL instead.
                if (value.getDeviceCode() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getDeviceCode());
                }
                if (value.getAccessControlMode() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getAccessControlMode());
                }
                if (value.getDeviceName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getDeviceName());
                }
                if (value.getDeviceToken() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getDeviceToken());
                }
                if (value.getDeviceId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getDeviceId());
                }
                if (value.getAvatarGlobal() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getAvatarGlobal());
                }
                if (value.getAvatarEtag() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getAvatarEtag());
                }
                if (value.getAvatarCn() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getAvatarCn());
                }
                if (value.getDisplayName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getDisplayName());
                }
                if (value.getDeviceType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getDeviceType());
                }
                if (value.getModelName() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getModelName());
                }
                if (value.getLocale() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getLocale());
                }
            }
        };
        this.__insertionAdapterOfAfobotDeviceInfo_1 = new EntityInsertionAdapter<AfobotDeviceInfo>(__db) {
            @Override
            public String createQuery() {
                // OR FAIL makes a constraint conflict abort this statement with an error instead
                // of replacing the existing row. A duplicate id is one such conflict, as is any
                // other unique column the schema declares.
                return "INSERT OR FAIL INTO `afobot_contacts` (`id`,`device_code`,`access_control_mode`,`device_name`,`device_token`,`device_id`,`avatar_global`,`avatar_etag`,`avatar_cn`,`display_name`,`device_type`,`model_name`,`locale`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AfobotDeviceInfo value) {
                // Same index order as the column list; for example, an id of 0 is sent as 0 and
                // stored as NULL by nullif.
                statement.bindLong(1, value.getId());
                if (value.getDeviceCode() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getDeviceCode());
                }
                if (value.getAccessControlMode() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getAccessControlMode());
                }
                if (value.getDeviceName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getDeviceName());
                }
                if (value.getDeviceToken() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getDeviceToken());
                }
                if (value.getDeviceId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getDeviceId());
                }
                if (value.getAvatarGlobal() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getAvatarGlobal());
                }
                if (value.getAvatarEtag() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getAvatarEtag());
                }
                if (value.getAvatarCn() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getAvatarCn());
                }
                if (value.getDisplayName() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getDisplayName());
                }
                if (value.getDeviceType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getDeviceType());
                }
                if (value.getModelName() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getModelName());
                }
                if (value.getLocale() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getLocale());
                }
            }
        };
        this.__preparedStmtOfUpdateProfile = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The four SET values take indices 1 to 4 and the device_id filter takes index 5,
                // so callers must bind the filter last.
                return "UPDATE afobot_contacts SET device_token = ? ,display_name = ?, avatar_global = ?, avatar_cn = ? WHERE device_id = ?";
            }
        };
        this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // avatar_etag is bound at index 1 and the device_id filter at index 2.
                return "UPDATE afobot_contacts SET avatar_etag = ? WHERE device_id = ?";
            }
        };
        this.__preparedStmtOfDeleteByDeviceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM afobot_contacts WHERE device_id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in the table is removed.
                return "DELETE FROM afobot_contacts";
            }
        };
    }

    @Override
    public void deleteAll() {
        // Throws when called from inside a suspending transaction, before any statement is taken
        // from the holder.
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        // Wrapping the single statement in a transaction lets a failure roll back cleanly and
        // groups the write with any outer transaction the caller has opened.
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Reached only if executeUpdateDelete returned; a thrown error leaves the transaction
            // unmarked, so endTransaction rolls it back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after endTransaction and inside finally, so the shared statement is
            // returned even when the delete throws.
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insertContact(String deviceId, String deviceToken, String displayName, String avatarUri, String avatarCn) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateProfile.acquire();
        // Arguments are bound in SQL placeholder order, not parameter order: deviceToken goes to
        // 1, displayName to 2, avatarUri to 3, avatarCn to 4, and deviceId, the first parameter,
        // goes last.
        if (deviceToken == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, deviceToken);
        }
        if (displayName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, displayName);
        }
        if (avatarUri == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, avatarUri);
        }
        if (avatarCn == null) {
            _stmt.bindNull(4);
        } else {
            _stmt.bindString(4, avatarCn);
        }
        // A null deviceId binds NULL, and device_id = NULL is never true in SQL, so no row is
        // updated.
        if (deviceId == null) {
            _stmt.bindNull(5);
        } else {
            _stmt.bindString(5, deviceId);
        }
        this.__db.beginTransaction();
        try {
            // The returned count of changed rows is discarded, so callers cannot tell whether any
            // row matched.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Returned in finally so the holder can hand the statement out again after either
            // outcome.
            this.__preparedStmtOfUpdateProfile.release(_stmt);
        }
    }

    @Override
    public void updateStatus(String deviceId, String avatarEtag) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateStatus.acquire();
        if (avatarEtag == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, avatarEtag);
        }
        // As in the other writes, a null deviceId matches no row, so nothing changes.
        if (deviceId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, deviceId);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateStatus.release(_stmt);
        }
    }

    @Override
    public void deleteContact(String deviceId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByDeviceId.acquire();
        if (deviceId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, deviceId);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByDeviceId.release(_stmt);
        }
    }

    @Override
    public void saveContact(AfobotDeviceInfo info) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // A conflict makes insert throw, which skips setTransactionSuccessful so the finally
            // rolls back and the exception reaches the caller.
            __insertionAdapterOfAfobotDeviceInfo_1.insert(info);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public Single<AfobotDeviceInfo> getContact(String deviceId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM afobot_contacts WHERE device_id = ?", 1);
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }
        return RxRoom.createSingle(new Callable<AfobotDeviceInfo>() {
            @Override
            public AfobotDeviceInfo call() throws Exception {
                // false skips copying the cursor into memory, and null means no cancellation
                // signal is passed to the query.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before any row is read; a
                    // missing column throws instead of reading the wrong data.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
                    final int _cursorIndexOfAccessControlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "access_control_mode");
                    final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
                    final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
                    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
                    final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_global");
                    final int _cursorIndexOfAvatarEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_etag");
                    final int _cursorIndexOfAvatarCn = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_cn");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
                    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
                    final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
                    final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
                    final AfobotDeviceInfo _result;
                    // moveToFirst returns false on an empty cursor, which leads to the null branch
                    // below.
                    if(_cursor.moveToFirst()) {
                        _result = new AfobotDeviceInfo();
                        _result.setId(_cursor.getInt(_cursorIndexOfId));
                        _result.setDeviceCode(_cursor.getString(_cursorIndexOfDeviceCode));
                        _result.setAccessControlMode(_cursor.getString(_cursorIndexOfAccessControlMode));
                        _result.setDeviceName(_cursor.getString(_cursorIndexOfDeviceName));
                        _result.setDeviceToken(_cursor.getString(_cursorIndexOfDeviceToken));
                        _result.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                        _result.setAvatarGlobal(_cursor.getString(_cursorIndexOfAvatarGlobal));
                        _result.setAvatarEtag(_cursor.getString(_cursorIndexOfAvatarEtag));
                        _result.setAvatarCn(_cursor.getString(_cursorIndexOfAvatarCn));
                        _result.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                        _result.setDeviceType(_cursor.getString(_cursorIndexOfDeviceType));
                        _result.setModelName(_cursor.getString(_cursorIndexOfModelName));
                        _result.setLocale(_cursor.getString(_cursorIndexOfLocale));
                    } else  {
                        _result = null;
                    }
                    // A Single cannot emit null, so an empty result is turned into an error whose
                    // message includes the SQL text.
                    if(_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " +_statement.getSql());
                    }
                    return _result;
                } finally {
                    // Closed in finally so the cursor is freed on success, on an empty result and
                    // on any exception thrown while reading.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<AfobotDeviceInfo>> getAllContacts() {
        final String _sql = "SELECT * FROM afobot_contacts ORDER BY device_name ASC";
        // The 0 is the number of bind arguments; this query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<List<AfobotDeviceInfo>>() {
            @Override
            public List<AfobotDeviceInfo> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
                    final int _cursorIndexOfAccessControlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "access_control_mode");
                    final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
                    final int _cursorIndexOfDeviceToken = CursorUtil.getColumnIndexOrThrow(_cursor, "device_token");
                    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
                    final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_global");
                    final int _cursorIndexOfAvatarEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_etag");
                    final int _cursorIndexOfAvatarCn = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_cn");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
                    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
                    final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
                    final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
                    // Sized from the row count, so the list does not need to grow while rows are
                    // added.
                    final List<AfobotDeviceInfo> _result = new ArrayList<AfobotDeviceInfo>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row,
                    // including the first, and stops after the last.
                    while(_cursor.moveToNext()) {
                        final AfobotDeviceInfo _item;
                        _item = new AfobotDeviceInfo();
                        _item.setId(_cursor.getInt(_cursorIndexOfId));
                        _item.setDeviceCode(_cursor.getString(_cursorIndexOfDeviceCode));
                        _item.setAccessControlMode(_cursor.getString(_cursorIndexOfAccessControlMode));
                        _item.setDeviceName(_cursor.getString(_cursorIndexOfDeviceName));
                        _item.setDeviceToken(_cursor.getString(_cursorIndexOfDeviceToken));
                        _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                        _item.setAvatarGlobal(_cursor.getString(_cursorIndexOfAvatarGlobal));
                        _item.setAvatarEtag(_cursor.getString(_cursorIndexOfAvatarEtag));
                        _item.setAvatarCn(_cursor.getString(_cursorIndexOfAvatarCn));
                        _item.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                        _item.setDeviceType(_cursor.getString(_cursorIndexOfDeviceType));
                        _item.setModelName(_cursor.getString(_cursorIndexOfModelName));
                        _item.setLocale(_cursor.getString(_cursorIndexOfLocale));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
