package com.zendavel.videocall.data.source.local;

import androidx.room.g_2;
import androidx.room.l;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoCallDatabase_Impl extends VideoCallDatabase {
  private volatile DevicesDao _devicesDao;

  private volatile HistoryDao _historyDao;

  @Override
  protected b.q.a.c_2 createOpenHelper(androidx.room.a config) {
    final l _openCallback = new l(config, new l.a(2) {
      @Override
      public void createAllTables(b.q.a.b_2 _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`hash` INTEGER NOT NULL, `hostDeviceId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `deviceCode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceType` TEXT NOT NULL, `modelName` TEXT NOT NULL, `avatarGlobal` TEXT NOT NULL, `avatarGlobalETag` TEXT NOT NULL, `avatarCn` TEXT NOT NULL, `avatarCnETag` TEXT NOT NULL, `state` TEXT NOT NULL, `role` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`hash`))");
        // Only the four contact-copy columns in history may be null; the validation below expects
        // exactly these nullability flags.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`session` TEXT NOT NULL, `time` TEXT NOT NULL, `partner` TEXT NOT NULL, `action` TEXT NOT NULL, `status` TEXT NOT NULL, `hostDeviceId` TEXT, `displayName` TEXT, `deviceCode` TEXT, `avatarGlobal` TEXT, PRIMARY KEY(`session`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here is the same literal as the first hash handed to the open
        // callback below. Edit both together whenever a table definition changes.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7f9b91d985db8be54ee616142aa4a745')");
      }

      @Override
      public void dropAllTables(b.q.a.b_2 _db) {
        _db.execSQL("DROP TABLE IF EXISTS `contacts`");
        // Only the two entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void onCreate(b.q.a.b_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(b.q.a.b_2 _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(b.q.a.b_2 _db) {
        androidx.room.t.c_2.a(_db);
      }

      @Override
      public void onPostMigrate(b.q.a.b_2 _db) {
      }

      @Override
      protected l.b_2 onValidateSchema(b.q.a.b_2 _db) {
        // Each expected column must agree with createAllTables in type, NOT NULL flag and
        // primary-key position, or the check fails. Contacts is checked before history, and the
        // first mismatch is returned with both the expected and found layouts.
        final HashMap<String, androidx.room.t.g_2.a> _columnsContacts = new HashMap<String, androidx.room.t.g_2.a>(15);
        _columnsContacts.put("hash", new androidx.room.t.g_2.a("hash", "INTEGER", true, 1, null, 1));
        _columnsContacts.put("hostDeviceId", new androidx.room.t.g_2.a("hostDeviceId", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceId", new androidx.room.t.g_2.a("deviceId", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceCode", new androidx.room.t.g_2.a("deviceCode", "TEXT", true, 0, null, 1));
        _columnsContacts.put("displayName", new androidx.room.t.g_2.a("displayName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceType", new androidx.room.t.g_2.a("deviceType", "TEXT", true, 0, null, 1));
        _columnsContacts.put("modelName", new androidx.room.t.g_2.a("modelName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarGlobal", new androidx.room.t.g_2.a("avatarGlobal", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarGlobalETag", new androidx.room.t.g_2.a("avatarGlobalETag", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarCn", new androidx.room.t.g_2.a("avatarCn", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarCnETag", new androidx.room.t.g_2.a("avatarCnETag", "TEXT", true, 0, null, 1));
        _columnsContacts.put("state", new androidx.room.t.g_2.a("state", "TEXT", true, 0, null, 1));
        _columnsContacts.put("role", new androidx.room.t.g_2.a("role", "TEXT", true, 0, null, 1));
        _columnsContacts.put("createdAt", new androidx.room.t.g_2.a("createdAt", "TEXT", true, 0, null, 1));
        _columnsContacts.put("updatedAt", new androidx.room.t.g_2.a("updatedAt", "TEXT", true, 0, null, 1));
        final HashSet<androidx.room.t.g_2.b_2> _foreignKeysContacts = new HashSet<androidx.room.t.g_2.b_2>(0);
        final HashSet<androidx.room.t.g_2.d_2> _indicesContacts = new HashSet<androidx.room.t.g_2.d_2>(0);
        final androidx.room.t.g_2 _infoContacts = new androidx.room.t.g_2("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        final androidx.room.t.g_2 _existingContacts = androidx.room.t.g_2.a(_db, "contacts");
        if (! _infoContacts.equals(_existingContacts)) {
          return new l.b_2(false, "contacts(com.zendavel.videocall.data.Device).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        final HashMap<String, androidx.room.t.g_2.a> _columnsHistory = new HashMap<String, androidx.room.t.g_2.a>(9);
        _columnsHistory.put("session", new androidx.room.t.g_2.a("session", "TEXT", true, 1, null, 1));
        _columnsHistory.put("time", new androidx.room.t.g_2.a("time", "TEXT", true, 0, null, 1));
        _columnsHistory.put("partner", new androidx.room.t.g_2.a("partner", "TEXT", true, 0, null, 1));
        _columnsHistory.put("action", new androidx.room.t.g_2.a("action", "TEXT", true, 0, null, 1));
        _columnsHistory.put("status", new androidx.room.t.g_2.a("status", "TEXT", true, 0, null, 1));
        _columnsHistory.put("hostDeviceId", new androidx.room.t.g_2.a("hostDeviceId", "TEXT", false, 0, null, 1));
        _columnsHistory.put("displayName", new androidx.room.t.g_2.a("displayName", "TEXT", false, 0, null, 1));
        _columnsHistory.put("deviceCode", new androidx.room.t.g_2.a("deviceCode", "TEXT", false, 0, null, 1));
        _columnsHistory.put("avatarGlobal", new androidx.room.t.g_2.a("avatarGlobal", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.t.g_2.b_2> _foreignKeysHistory = new HashSet<androidx.room.t.g_2.b_2>(0);
        final HashSet<androidx.room.t.g_2.d_2> _indicesHistory = new HashSet<androidx.room.t.g_2.d_2>(0);
        final androidx.room.t.g_2 _infoHistory = new androidx.room.t.g_2("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final androidx.room.t.g_2 _existingHistory = androidx.room.t.g_2.a(_db, "history");
        if (! _infoHistory.equals(_existingHistory)) {
          return new l.b_2(false, "history(com.zendavel.videocall.data.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        return new l.b_2(true, null);
      }
    }, "7f9b91d985db8be54ee616142aa4a745", "3fb84c0526f1b853d1e2f6357b23c299");
    final b.q.a.c_2.b_2.a _sqliteConfigBuilder = b.q.a.c_2.b_2.a(config.b);
    _sqliteConfigBuilder.c(config.c);
    _sqliteConfigBuilder.b(_openCallback);
    final b.q.a.c_2 _helper = config.a.a(_sqliteConfigBuilder.a());
    return _helper;
  }

  @Override
  protected g_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only contacts and history are tracked; there are no shadow tables or views to map.
    return new g_2(this, _shadowTablesMap, _viewTables, "contacts","history");
  }

  @Override
  public void clearAllTables() {
    // Clearing rewrites both tables and may VACUUM the whole file, so a call from the main thread
    // is rejected.
    super.assertNotMainThread();
    final b.q.a.b_2 _db = super.getOpenHelper().b0();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint runs in finally, even after a failed delete, so the write-ahead log is
      // folded into the main file before any VACUUM.
      _db.e0("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When a caller still holds an outer
      // transaction, the file is not compacted here.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DevicesDao devicesDao() {
    // The field is volatile, so the unlocked read sees either null or a fully built DAO. The
    // second null check under the lock keeps it to one instance per database.
    if (_devicesDao != null) {
      return _devicesDao;
    } else {
      synchronized(this) {
        if(_devicesDao == null) {
          _devicesDao = new DevicesDao_Impl(this);
        }
        return _devicesDao;
      }
    }
  }

  @Override
  public HistoryDao historyDao() {
    // Same double-checked creation as devicesDao, with its own field and null checks.
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }
}
