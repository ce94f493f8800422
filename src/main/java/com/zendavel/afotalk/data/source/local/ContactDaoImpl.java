/*
 * Reads and writes rows of the afotalk_contacts table through Room for AfotalkDeviceInfo entities.
 * Each write method runs Room's suspending-transaction guard, binds its arguments to a statement
 * object built in the constructor and executes it in its own transaction, so a thrown SQL error
 * rolls back that one statement and reaches the caller. Each read binds its key into a pooled
 * RoomSQLiteQuery at call time and returns an RxJava Single. On subscription, that Single runs the
 * query and copies all sixteen columns of each row into a new AfotalkDeviceInfo. Null keys bind
 * SQL NULL, which no `=` comparison matches.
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

import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every query and statement in this class targets afotalk_contacts on the database passed to the
 * constructor.
 */
public final class ContactDaoImpl implements AfobotDeviceDao {
    /**
     * Source of every connection and transaction here: writes call beginTransaction and
     * endTransaction on it directly, and reads hand it to DBUtil.query.
     */
    private final RoomDatabase database;

    /**
     * Adapter used by insert; its SQL uses INSERT OR FAIL, so a row that breaks a constraint
     * raises an exception instead of replacing the row already stored.
     */
    private final EntityInsertionAdapter<AfotalkDeviceInfo> insertionAdapter;

    /**
     * UPDATE of six profile columns for rows matched on both afobot_device_id and device_id;
     * acquired only by updateDevice.
     */
    private final SharedSQLiteStatement updateProfileStatement;

    /**
     * UPDATE of avatar_etag matched on device_id alone; acquired by updateAvatarEtag.
     */
    private final SharedSQLiteStatement updateEtagStatement;

    /**
     * DELETE of every contact under one afobot_device_id; acquired by deleteByDeviceId.
     */
    private final SharedSQLiteStatement deleteByAfobotStatement;

    /**
     * DELETE of rows matching both afobot_device_id and device_id; acquired by updateDeviceToken,
     * which therefore removes rows rather than changing them.
     */
    private final SharedSQLiteStatement deleteByAfobotAndDeviceStatement;

    /**
     * Unconditional DELETE; acquired by deleteAll to empty the table.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Builds every statement object up front but issues no SQL. A SharedSQLiteStatement keeps its
     * query text and hands out a reusable compiled statement through acquire(). Each acquire must
     * be paired with release().
     */
    public ContactDaoImpl(RoomDatabase database) {
        this.database = database;
        // Built but never kept; inserts go through the INSERT OR FAIL adapter below.
        new EntityInsertionAdapter<AfotalkDeviceInfo>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, AfotalkDeviceInfo entity) {
                statement.bindLong(1, entity.j());
                if (entity.a() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.a());
                }
                if (entity.n() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.n());
                }
                if (entity.e() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.e());
                }
                if (entity.p() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.p());
                }
                if (entity.i() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.i());
                }
                if (entity.m() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.m());
                }
                if (entity.g() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.g());
                }
                if (entity.f() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.f());
                }
                if (entity.c() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.c());
                }
                if (entity.d() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.d());
                }
                if (entity.b() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.b());
                }
                if (entity.h() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.h());
                }
                if (entity.k() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.k());
                }
                if (entity.o() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.o());
                }
                statement.bindLong(16, entity.l() ? 1L : 0L);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `afotalk_contacts` (`id`,`afobot_device_id`,`status`,`created_at`,`updated_at`,`display_name`,`role`,`device_id`,`device_code`,`avatar_etag`,`avatar_global`,`avatar_cn`,`device_type`,`model_name`,`token`,`online`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.insertionAdapter = new EntityInsertionAdapter<AfotalkDeviceInfo>(database) {
            // Fills the sixteen placeholders of createQuery in column order: j() id, a()
            // afobot_device_id, n() status, e() created_at, p() updated_at, i() display_name, m()
            // role, g() device_id, f() device_code, c() avatar_etag, d() avatar_global, b()
            // avatar_cn, h() device_type, k() model_name, o() token, l() online. Reordering either
            // list without the other puts values into the wrong columns.
            @Override
            public void bind(SupportSQLiteStatement statement, AfotalkDeviceInfo entity) {
                // The id is bound even when it is zero; nullif in the INSERT turns 0 into NULL, so
                // an entity with id 0 reaches the table with NULL in that column.
                statement.bindLong(1, entity.j());
                // Each nullable string is checked first because bindString on the framework SQLite
                // statement rejects null with an IllegalArgumentException; bindNull stores SQL
                // NULL instead.
                if (entity.a() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.a());
                }
                if (entity.n() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.n());
                }
                if (entity.e() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.e());
                }
                if (entity.p() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.p());
                }
                if (entity.i() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.i());
                }
                if (entity.m() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.m());
                }
                if (entity.g() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.g());
                }
                if (entity.f() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.f());
                }
                if (entity.c() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.c());
                }
                if (entity.d() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.d());
                }
                if (entity.b() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.b());
                }
                if (entity.h() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.h());
                }
                if (entity.k() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.k());
                }
                if (entity.o() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.o());
                }
                // The boolean is stored as 1 or 0; the readers below turn any non-zero value back
                // into true.
                statement.bindLong(16, entity.l() ? 1L : 0L);
            }

            @Override
            public String createQuery() {
                // On a conflict, such as a duplicate value under a unique or primary-key
                // constraint, INSERT OR FAIL stops with an SQLiteConstraintException, and insert
                // then rolls back its transaction.
                return "INSERT OR FAIL INTO `afotalk_contacts` (`id`,`afobot_device_id`,`status`,`created_at`,`updated_at`,`display_name`,`role`,`device_id`,`device_code`,`avatar_etag`,`avatar_global`,`avatar_cn`,`device_type`,`model_name`,`token`,`online`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Placeholders run as the six SET values first (1 to 6), then afobot_device_id (7) and
        // device_id (8). updateDevice binds in exactly this order, not in the order of its own
        // parameters.
        this.updateProfileStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE afotalk_contacts SET display_name = ?, role = ?, status = ?, avatar_global = ?, avatar_cn = ?, online = ? WHERE afobot_device_id = ? AND device_id = ?";
            }
        };
        // Matched on device_id only, so the same etag is written to every row carrying that
        // device_id, whatever its afobot_device_id.
        this.updateEtagStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE afotalk_contacts SET avatar_etag = ? WHERE device_id = ?";
            }
        };
        this.deleteByAfobotStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM afotalk_contacts WHERE afobot_device_id = ?";
            }
        };
        this.deleteByAfobotAndDeviceStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM afotalk_contacts WHERE afobot_device_id = ? AND device_id = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM afotalk_contacts";
            }
        };
    }

    /**
     * Inserts one contact in its own transaction; a constraint or SQL error propagates to the
     * caller after the rollback.
     */
    @Override
    public void insert(final AfotalkDeviceInfo AfotalkDeviceInfo) {
        // Room check that throws if this blocking call is made while a suspending (coroutine)
        // transaction is in progress; it runs before any database state is touched.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The id SQLite gives the new row is not read back, so an entity inserted with id 0
            // still holds 0 in memory afterwards.
            this.insertionAdapter.insert(AfotalkDeviceInfo);
            // Reached only when the insert did not throw; it marks the transaction to be committed
            // by endTransaction.
            this.database.setTransactionSuccessful();
        } finally {
            // Commits if marked successful, otherwise rolls back; being in finally, it closes the
            // transaction even when the insert failed.
            this.database.endTransaction();
        }
    }

    /**
     * Overwrites all six profile columns of the rows matching both keys. A null argument writes
     * NULL rather than keeping the old value, so pass the current value to leave a column
     * unchanged. No row count is returned, so an update that matches nothing finishes silently.
     */
    @Override
    public void updateDevice(String afobotDeviceId, String deviceId, String displayName,
                             String role, String status, String avatarGlobal, String avatarCn, boolean online) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateProfileStatement.acquire();
        if (displayName == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, displayName);
        }
        if (role == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, role);
        }
        if (status == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, status);
        }
        if (avatarGlobal == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, avatarGlobal);
        }
        if (avatarCn == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, avatarCn);
        }
        // Stored as 1 or 0 to match how insert writes the online column.
        final int _tmp = online ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // The two keys fill the WHERE placeholders 7 and 8. Binding NULL here makes `= NULL`
        // unknown in SQL, so no row is changed.
        if (afobotDeviceId == null) {
            stmt.bindNull(7);
        } else {
            stmt.bindString(7, afobotDeviceId);
        }
        if (deviceId == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindString(8, deviceId);
        }
        // Binding happens before the transaction and only the execute runs inside it, so a failing
        // UPDATE is rolled back and its exception reaches the caller.
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Release is last in finally so the shared statement is handed back even when execute
            // throws. Without it, every later acquire would compile a fresh statement instead of
            // reusing this one.
            this.updateProfileStatement.release(stmt);
        }
    }

    /**
     * Writes avatar_etag for every row with this device_id. A null etag clears the column, and a
     * null deviceId matches no row.
     */
    @Override
    public void updateAvatarEtag(String deviceId, String avatarEtag) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateEtagStatement.acquire();
        if (avatarEtag == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, avatarEtag);
        }
        if (deviceId == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, deviceId);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateEtagStatement.release(stmt);
        }
    }

    /**
     * Deletes the rows matching both afobotDeviceId and deviceId; no token column is written.
     * Example: ("A1", "D7") removes the D7 contact under A1 and leaves any D7 row under another
     * afobot device.
     */
    @Override
    public void updateDeviceToken(String afobotDeviceId, String deviceId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.deleteByAfobotAndDeviceStatement.acquire();
        if (afobotDeviceId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, afobotDeviceId);
        }
        if (deviceId == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, deviceId);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByAfobotAndDeviceStatement.release(stmt);
        }
    }

    /**
     * Deletes every contact whose afobot_device_id equals the argument in a single statement, so
     * all of them go or none do. A null argument deletes nothing.
     */
    @Override
    public void deleteByDeviceId(String afobotDeviceId) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.deleteByAfobotStatement.acquire();
        if (afobotDeviceId == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, afobotDeviceId);
        }
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByAfobotStatement.release(stmt);
        }
    }

    /**
     * Empties afotalk_contacts in one statement and transaction; the query names no other table.
     */
    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(stmt);
        }
    }

    /**
     * Returns the first row for this afobot device whose role is 'admin' and status is 'ok'. With
     * no ORDER BY, which row comes back when several match is not fixed by the query. No match, or
     * a null argument, makes the Single fail with EmptyResultSetException.
     */
    @Override
    public Single<AfotalkDeviceInfo> getByDeviceId(String afobotDeviceId) {
        final String _sql = "SELECT * FROM afotalk_contacts WHERE afobot_device_id =? AND role = 'admin' AND status = 'ok' LIMIT 1";
        // Takes a pooled query with one argument slot and binds the key now, so the value given at
        // call time is used even if the Single is subscribed later.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (afobotDeviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, afobotDeviceId);
        }
        // createSingle runs the callable on each subscription, on the subscribing thread, so every
        // subscribe re-reads the table. Room refuses queries on the main thread unless that is
        // allowed, so callers should move this work with subscribeOn.
        return RxRoom.createSingle(new Callable<AfotalkDeviceInfo>() {
            public AfotalkDeviceInfo call() throws Exception {
                // The cursor is not copied into memory (maybeCopy false) and no cancellation
                // signal is given.
                final Cursor _cursor = DBUtil.query(ContactDaoImpl.this.database, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before any row is read.
                    // getColumnIndexOrThrow throws IllegalArgumentException if any of the sixteen
                    // columns is missing, so a schema mismatch fails here instead of yielding
                    // half-filled objects.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAfobotDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "afobot_device_id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
                    final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
                    final int _cursorIndexOfAvatarEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_etag");
                    final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_global");
                    final int _cursorIndexOfAvatarCn = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_cn");
                    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
                    final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
                    final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
                    final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
                    final AfotalkDeviceInfo _result;
                    // moveToFirst returns false for an empty cursor; with LIMIT 1, at most this
                    // one row is read.
                    if (_cursor.moveToFirst()) {
                        // Each value goes in through the setter paired with its column: z id, q
                        // afobot_device_id, D status, u created_at, F updated_at, y display_name,
                        // C role, w device_id, v device_code, s avatar_etag, t avatar_global, r
                        // avatar_cn, x device_type, A model_name, E token, B online. String
                        // columns holding NULL come back as null.
                        _result = new AfotalkDeviceInfo();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.z(_tmpId);
                        final String _tmpAfobotDeviceId;
                        _tmpAfobotDeviceId = _cursor.getString(_cursorIndexOfAfobotDeviceId);
                        _result.q(_tmpAfobotDeviceId);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _result.D(_tmpStatus);
                        final String _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        _result.u(_tmpCreatedAt);
                        final String _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                        _result.F(_tmpUpdatedAt);
                        final String _tmpDisplayName;
                        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _result.y(_tmpDisplayName);
                        final String _tmpRole;
                        _tmpRole = _cursor.getString(_cursorIndexOfRole);
                        _result.C(_tmpRole);
                        final String _tmpDeviceId;
                        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        _result.w(_tmpDeviceId);
                        final String _tmpDeviceCode;
                        _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
                        _result.v(_tmpDeviceCode);
                        final String _tmpAvatarEtag;
                        _tmpAvatarEtag = _cursor.getString(_cursorIndexOfAvatarEtag);
                        _result.s(_tmpAvatarEtag);
                        final String _tmpAvatarGlobal;
                        _tmpAvatarGlobal = _cursor.getString(_cursorIndexOfAvatarGlobal);
                        _result.t(_tmpAvatarGlobal);
                        final String _tmpAvatarCn;
                        _tmpAvatarCn = _cursor.getString(_cursorIndexOfAvatarCn);
                        _result.r(_tmpAvatarCn);
                        final String _tmpDeviceType;
                        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
                        _result.x(_tmpDeviceType);
                        final String _tmpModelName;
                        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
                        _result.A(_tmpModelName);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _result.E(_tmpToken);
                        final int _tmpOnline;
                        _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
                        // Stored 1 or 0 becomes a boolean; any non-zero value reads as true.
                        _result.B(_tmpOnline != 0);
                    } else {
                        _result = null;
                    }
                    // An empty result becomes EmptyResultSetException carrying the SQL text.
                    // createSingle delivers it through onError instead of emitting null, which a
                    // Single cannot carry.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    // Closed in finally so the cursor is released even when a column lookup or
                    // mapping throws.
                    _cursor.close();
                }
            }

            // The pooled query is released only when this callable is garbage-collected, not after
            // each call, because the Single may be subscribed again and each run needs the bound
            // argument.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Looks up one contact by device_id across all afobot devices; the parameter name matches the
     * column, not the method name. If several rows share this device_id, which one comes back is
     * not fixed by the query. No match fails the Single with EmptyResultSetException.
     */
    @Override
    public Single<AfotalkDeviceInfo> getByDeviceCode(String deviceId) {
        final String _sql = "SELECT * FROM afotalk_contacts WHERE device_id =? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }
        // Uses the same subscribe-time execution, column mapping and empty-result error as
        // getByDeviceId; only the WHERE clause differs.
        return RxRoom.createSingle(new Callable<AfotalkDeviceInfo>() {
            public AfotalkDeviceInfo call() throws Exception {
                final Cursor _cursor = DBUtil.query(ContactDaoImpl.this.database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAfobotDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "afobot_device_id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
                    final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
                    final int _cursorIndexOfAvatarEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_etag");
                    final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_global");
                    final int _cursorIndexOfAvatarCn = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_cn");
                    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
                    final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
                    final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
                    final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
                    final AfotalkDeviceInfo _result;
                    // Only the first matching row is mapped; a null deviceId binds NULL, matches
                    // nothing and leads to the exception below.
                    if (_cursor.moveToFirst()) {
                        _result = new AfotalkDeviceInfo();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _result.z(_tmpId);
                        final String _tmpAfobotDeviceId;
                        _tmpAfobotDeviceId = _cursor.getString(_cursorIndexOfAfobotDeviceId);
                        _result.q(_tmpAfobotDeviceId);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _result.D(_tmpStatus);
                        final String _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        _result.u(_tmpCreatedAt);
                        final String _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                        _result.F(_tmpUpdatedAt);
                        final String _tmpDisplayName;
                        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _result.y(_tmpDisplayName);
                        final String _tmpRole;
                        _tmpRole = _cursor.getString(_cursorIndexOfRole);
                        _result.C(_tmpRole);
                        final String _tmpDeviceId;
                        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        _result.w(_tmpDeviceId);
                        final String _tmpDeviceCode;
                        _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
                        _result.v(_tmpDeviceCode);
                        final String _tmpAvatarEtag;
                        _tmpAvatarEtag = _cursor.getString(_cursorIndexOfAvatarEtag);
                        _result.s(_tmpAvatarEtag);
                        final String _tmpAvatarGlobal;
                        _tmpAvatarGlobal = _cursor.getString(_cursorIndexOfAvatarGlobal);
                        _result.t(_tmpAvatarGlobal);
                        final String _tmpAvatarCn;
                        _tmpAvatarCn = _cursor.getString(_cursorIndexOfAvatarCn);
                        _result.r(_tmpAvatarCn);
                        final String _tmpDeviceType;
                        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
                        _result.x(_tmpDeviceType);
                        final String _tmpModelName;
                        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
                        _result.A(_tmpModelName);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _result.E(_tmpToken);
                        final int _tmpOnline;
                        _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
                        _result.B(_tmpOnline != 0);
                    } else {
                        _result = null;
                    }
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
                _statement.release();
            }
        });
    }

    /**
     * Lists every contact of one afobot device, filtered on afobot_device_id rather than on
     * device_type, sorted by display_name. Unlike the single-row reads, no match gives an empty
     * list, not an error.
     */
    @Override
    public Single<List<AfotalkDeviceInfo>> getAllByDeviceType(String afobotDeviceId) {
        // In SQLite ascending order, NULL display names sort before all others, and rows with
        // equal names have no fixed order among themselves.
        final String _sql = "SELECT * FROM afotalk_contacts WHERE afobot_device_id = ? ORDER BY display_name ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (afobotDeviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, afobotDeviceId);
        }
        return RxRoom.createSingle(new Callable<List<AfotalkDeviceInfo>>() {
            public List<AfotalkDeviceInfo> call() throws Exception {
                final Cursor _cursor = DBUtil.query(ContactDaoImpl.this.database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAfobotDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "afobot_device_id");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
                    final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
                    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
                    final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
                    final int _cursorIndexOfAvatarEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_etag");
                    final int _cursorIndexOfAvatarGlobal = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_global");
                    final int _cursorIndexOfAvatarCn = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_cn");
                    final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type");
                    final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "model_name");
                    final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
                    final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
                    // Presized with getCount, the number of matching rows, so the list does not
                    // grow while it is filled.
                    final List<AfotalkDeviceInfo> _result = new ArrayList<AfotalkDeviceInfo>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row from
                    // the first. Each pass builds a new entity with the same column-to-setter
                    // mapping as the single-row reads.
                    while (_cursor.moveToNext()) {
                        final AfotalkDeviceInfo _item;
                        _item = new AfotalkDeviceInfo();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.z(_tmpId);
                        final String _tmpAfobotDeviceId;
                        _tmpAfobotDeviceId = _cursor.getString(_cursorIndexOfAfobotDeviceId);
                        _item.q(_tmpAfobotDeviceId);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.D(_tmpStatus);
                        final String _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                        _item.u(_tmpCreatedAt);
                        final String _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                        _item.F(_tmpUpdatedAt);
                        final String _tmpDisplayName;
                        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
                        _item.y(_tmpDisplayName);
                        final String _tmpRole;
                        _tmpRole = _cursor.getString(_cursorIndexOfRole);
                        _item.C(_tmpRole);
                        final String _tmpDeviceId;
                        _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        _item.w(_tmpDeviceId);
                        final String _tmpDeviceCode;
                        _tmpDeviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
                        _item.v(_tmpDeviceCode);
                        final String _tmpAvatarEtag;
                        _tmpAvatarEtag = _cursor.getString(_cursorIndexOfAvatarEtag);
                        _item.s(_tmpAvatarEtag);
                        final String _tmpAvatarGlobal;
                        _tmpAvatarGlobal = _cursor.getString(_cursorIndexOfAvatarGlobal);
                        _item.t(_tmpAvatarGlobal);
                        final String _tmpAvatarCn;
                        _tmpAvatarCn = _cursor.getString(_cursorIndexOfAvatarCn);
                        _item.r(_tmpAvatarCn);
                        final String _tmpDeviceType;
                        _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
                        _item.x(_tmpDeviceType);
                        final String _tmpModelName;
                        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
                        _item.A(_tmpModelName);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _item.E(_tmpToken);
                        final int _tmpOnline;
                        _tmpOnline = _cursor.getInt(_cursorIndexOfOnline);
                        _item.B(_tmpOnline != 0);
                        _result.add(_item);
                    }
                    // Returned even when empty; with a null argument the WHERE matches nothing,
                    // and an empty list results.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Released only on garbage collection for the same reason as in getByDeviceId:
            // re-subscribing reuses the bound query.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
