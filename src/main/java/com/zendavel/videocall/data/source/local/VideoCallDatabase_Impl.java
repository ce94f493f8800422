/*
 * Defines the SQLite schema for the contacts and history tables. It supplies the open helper, the
 * change tracker and the DAO instances that the data layer uses. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and opens the schema at version 2. onOpen
 * must run before any query, because it sets mDatabase and the invalidation tracker. The DAO
 * accessors build one instance each per database object on first use, and clearAllTables empties
 * both tables in one transaction and then compacts the file.
 */
package com.zendavel.videocall.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoCallDatabase_Impl extends VideoCallDatabase {
  // volatile lets the unlocked first check in devicesDao see a fully built instance published by
  // another thread.
  private volatile DevicesDao _devicesDao;

  private volatile HistoryDao _historyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 2. The first hash string passed at the end matches the value written into
    // room_master_table, which lets an opened file be recognized as this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`hash` INTEGER NOT NULL, `hostDeviceId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `deviceCode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceType` TEXT NOT NULL, `modelName` TEXT NOT NULL, `avatarGlobal` TEXT NOT NULL, `avatarGlobalETag` TEXT NOT NULL, `avatarCn` TEXT NOT NULL, `avatarCnETag` TEXT NOT NULL, `state` TEXT NOT NULL, `role` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`hash`))");
        // The last four history columns are nullable, unlike every contacts column;
        // onValidateSchema must mirror these flags exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`session` TEXT NOT NULL, `time` TEXT NOT NULL, `partner` TEXT NOT NULL, `action` TEXT NOT NULL, `status` TEXT NOT NULL, `hostDeviceId` TEXT, `displayName` TEXT, `deviceCode` TEXT, `avatarGlobal` TEXT, PRIMARY KEY(`session`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the identity hash; INSERT OR REPLACE overwrites the row if it already
        // exists.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7f9b91d985db8be54ee616142aa4a745')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both tables are dropped before the callbacks are told of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `contacts`");
        _db.execSQL("DROP TABLE IF EXISTS `history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Sets mDatabase and the invalidation tracker before the user callbacks run, so callbacks
        // that query or observe find both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(15);
        // The boolean is the NOT NULL flag. The following number is the primary key position: 1
        // for hash, the only key column, and 0 for every other column.
        _columnsContacts.put("hash", new TableInfo.Column("hash", "INTEGER", true, 1, null, 1));
        _columnsContacts.put("hostDeviceId", new TableInfo.Column("hostDeviceId", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceCode", new TableInfo.Column("deviceCode", "TEXT", true, 0, null, 1));
        _columnsContacts.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("deviceType", new TableInfo.Column("deviceType", "TEXT", true, 0, null, 1));
        _columnsContacts.put("modelName", new TableInfo.Column("modelName", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarGlobal", new TableInfo.Column("avatarGlobal", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarGlobalETag", new TableInfo.Column("avatarGlobalETag", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarCn", new TableInfo.Column("avatarCn", "TEXT", true, 0, null, 1));
        _columnsContacts.put("avatarCnETag", new TableInfo.Column("avatarCnETag", "TEXT", true, 0, null, 1));
        _columnsContacts.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
        _columnsContacts.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, 1));
        _columnsContacts.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, 1));
        _columnsContacts.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        final TableInfo _existingContacts = TableInfo.read(_db, "contacts");
        // Any difference in columns, types, nullability, keys, foreign keys or indices fails
        // validation. The message then carries both the expected and the found layouts.
        if (! _infoContacts.equals(_existingContacts)) {
          return new RoomOpenHelper.ValidationResult(false, "contacts(com.zendavel.videocall.data.Device).\n"
                  + " Expected:\n" + _infoContacts + "\n"
                  + " Found:\n" + _existingContacts);
        }
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(9);
        _columnsHistory.put("session", new TableInfo.Column("session", "TEXT", true, 1, null, 1));
        _columnsHistory.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsHistory.put("partner", new TableInfo.Column("partner", "TEXT", true, 0, null, 1));
        _columnsHistory.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
        _columnsHistory.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        // notNull is false here, matching the nullable columns in the CREATE statement.
        _columnsHistory.put("hostDeviceId", new TableInfo.Column("hostDeviceId", "TEXT", false, 0, null, 1));
        _columnsHistory.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, 1));
        _columnsHistory.put("deviceCode", new TableInfo.Column("deviceCode", "TEXT", false, 0, null, 1));
        _columnsHistory.put("avatarGlobal", new TableInfo.Column("avatarGlobal", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(_db, "history");
        if (! _infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "history(com.zendavel.videocall.data.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        // Both tables matched, so the existing file is accepted.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7f9b91d985db8be54ee616142aa4a745", "3fb84c0526f1b853d1e2f6357b23c299");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    // The configured factory builds the helper, and the callback runs once the helper's database
    // is first requested.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only contacts and history are observed; with no shadow tables or views, both maps stay
    // empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts","history");
  }

  @Override
  public void clearAllTables() {
    // The blocking deletes and VACUUM are refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `contacts`");
      _db.execSQL("DELETE FROM `history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DevicesDao devicesDao() {
    // Fast path without locking once the DAO exists.
    if (_devicesDao != null) {
      return _devicesDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the fast path create just one
        // instance.
        if(_devicesDao == null) {
          _devicesDao = new DevicesDao_Impl(this);
        }
        return _devicesDao;
      }
    }
  }

  @Override
  public HistoryDao historyDao() {
    // Same double-checked pattern as devicesDao, giving one HistoryDao per database object.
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
