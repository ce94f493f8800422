/*
 * Implements the device DAO on Room over the contacts table. The constructor prepares one
 * insertion adapter and four reusable statements. Writes go through execute, which binds string
 * arguments in placeholder order and runs the statement in a transaction. Reads go through query,
 * which binds arguments and turns each cursor row into a Device, filling missing or null text
 * columns with an empty string.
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

import com.zendavel.videocall.data.Device;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DevicesDao_Impl implements DevicesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Device> __insertionAdapterOfDevice;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLinkedHost;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateETag;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DevicesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // A second row with the same hash (host and device) aborts the insert, and the caller
        // updates the stored row instead.
        return "INSERT OR ABORT INTO `contacts` (`hash`,`hostDeviceId`,`deviceId`,`deviceCode`,`displayName`,`deviceType`,`modelName`,`avatarGlobal`,`avatarGlobalETag`,`avatarCn`,`avatarCnETag`,`state`,`role`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        // The hash is bound as the primary key; it is whatever the Device holds and is not
        // recomputed here.
        stmt.bindLong(1, value.getHash());
        bindText(stmt, 2, value.getHostDeviceId());
        bindText(stmt, 3, value.getDeviceId());
        bindText(stmt, 4, value.getDeviceCode());
        bindText(stmt, 5, value.getDisplayName());
        bindText(stmt, 6, value.getDeviceType());
        bindText(stmt, 7, value.getModelName());
        bindText(stmt, 8, value.getAvatarGlobal());
        bindText(stmt, 9, value.getAvatarGlobalETag());
        bindText(stmt, 10, value.getAvatarCn());
        bindText(stmt, 11, value.getAvatarCnETag());
        bindText(stmt, 12, value.getState());
        bindText(stmt, 13, value.getRole());
        bindText(stmt, 14, value.getCreatedAt());
        bindText(stmt, 15, value.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteLinkedHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every member row of the host but keeps the host's own row, where deviceId equals
        // hostDeviceId.
        return "DELETE FROM contacts WHERE deviceId != hostDeviceId AND hostDeviceId IN (?)";
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on deviceId alone, so every row of that device is rewritten whatever its host,
        // including the hostDeviceId column. The deviceId is the last placeholder.
        return "UPDATE contacts SET hostDeviceId = (?), deviceCode = (?), displayName = (?), deviceType = (?), avatarGlobal = (?), avatarCn = (?), state = (?), role = (?), createdAt = (?), updatedAt = (?) WHERE deviceId IN (?)";
      }
    };
    this.__preparedStmtOfUpdateETag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Replaces the stored ETag and clears the global avatar in the same statement.
        return "UPDATE contacts SET avatarGlobal = null, avatarGlobalETag = (?) WHERE deviceId IN (?)";
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like the host delete, but for one member; the host's own row never matches.
        return "DELETE FROM contacts WHERE deviceId != hostDeviceId AND hostDeviceId IN (?) AND deviceId IN (?)";
      }
    };
  }

  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    // bindString rejects null, so null values are bound as SQL NULL instead.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Runs an update or delete statement with its arguments in one transaction.
   */
  private void execute(SharedSQLiteStatement statement, String... args) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; the finally block hands it back even when execution
    // fails.
    final SupportSQLiteStatement _stmt = statement.acquire();
    for (int i = 0; i < args.length; i++) {
      // Placeholders are numbered from 1, so args must come in the same order as the ? marks in
      // the SQL.
      bindText(_stmt, i + 1, args[i]);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the change back, which is what happens when
      // executeUpdateDelete throws.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  /**
   * The rows of a query as devices; columns the query leaves out keep their defaults.
   */
  private List<Device> query(String sql, String... args) {
    // Takes a pooled query with room for one argument per string; the release in the finally block
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        _statement.bindNull(i + 1);
      } else {
        _statement.bindString(i + 1, args[i]);
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Device _item = new Device();
        // Looked up by name on each row, since SELECT * and narrower queries return different
        // columns.
        final int _hash = CursorUtil.getColumnIndex(_cursor, "hash");
        // -1 means the query has no hash column, and the hash set when the Device was constructed
        // stays.
        if (_hash != -1) {
          _item.setHash(_cursor.getInt(_hash));
        }
        _item.setHostDeviceId(text(_cursor, "hostDeviceId"));
        _item.setDeviceId(text(_cursor, "deviceId"));
        _item.setDeviceCode(text(_cursor, "deviceCode"));
        _item.setDisplayName(text(_cursor, "displayName"));
        _item.setDeviceType(text(_cursor, "deviceType"));
        _item.setModelName(text(_cursor, "modelName"));
        _item.setAvatarGlobal(text(_cursor, "avatarGlobal"));
        _item.setAvatarGlobalETag(text(_cursor, "avatarGlobalETag"));
        _item.setAvatarCn(text(_cursor, "avatarCn"));
        _item.setAvatarCnETag(text(_cursor, "avatarCnETag"));
        _item.setState(text(_cursor, "state"));
        _item.setRole(text(_cursor, "role"));
        _item.setCreatedAt(text(_cursor, "createdAt"));
        _item.setUpdatedAt(text(_cursor, "updatedAt"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static String text(Cursor cursor, String column) {
    final int index = CursorUtil.getColumnIndex(cursor, column);
    // A missing column (-1) and a SQL NULL both give an empty string, so callers never get null
    // from this reader.
    return index == -1 || cursor.isNull(index) ? "" : cursor.getString(index);
  }

  @Override
  public List<Device> getLinkedDevices() {
    return query("SELECT * FROM contacts");
  }

  @Override
  public List<Device> getLinkedDevices(final String deviceId) {
    return query("SELECT * FROM contacts WHERE hostDeviceId IN (?)", deviceId);
  }

  @Override
  public List<Device> getLinkedHosts() {
    // Reads from linked_devices rather than contacts, and only admin rows whose deviceId differs
    // from hostDeviceId. Columns it does not select, deviceId among them, keep the Device
    // defaults.
    return query("SELECT host, hostDeviceId, deviceCode, displayName, deviceType from linked_devices WHERE isAdmin == 1 AND deviceId != hostDeviceId ");
  }

  @Override
  public Device getDevice(final String hostDeviceId, final String deviceId) {
    List<Device> devices = query("SELECT * FROM contacts WHERE hostDeviceId IN (?) AND deviceId IN (?) LIMIT 1", hostDeviceId, deviceId);
    // LIMIT 1 caps the list at one row; an empty list becomes null.
    return devices.isEmpty() ? null : devices.get(0);
  }

  @Override
  public void insert(final Device device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint failure throws out of here, and the finally block ends the transaction
      // without marking it successful, so nothing is kept.
      __insertionAdapterOfDevice.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLinkedHost(final String host) {
    execute(__preparedStmtOfDeleteLinkedHost, host);
  }

  @Override
  public void update(final String host, final String deviceId, final String deviceCode,
      final String displayName, final String deviceType, final String avatarGlobal,
      final String avatarCn, final String state, final String role, final String createdAt,
      final String updatedAt) {
    // Arguments follow the SQL's placeholder order, not the parameter order: deviceId moves to
    // last for the WHERE clause, and host fills hostDeviceId.
    execute(__preparedStmtOfUpdate, host, deviceCode, displayName, deviceType, avatarGlobal, avatarCn,
        state, role, createdAt, updatedAt, deviceId);
  }

  @Override
  public void updateETag(final String deviceId, final String avatarGlobalETag) {
    execute(__preparedStmtOfUpdateETag, avatarGlobalETag, deviceId);
  }

  @Override
  public void delete(final String hostDeviceId, final String deviceId) {
    execute(__preparedStmtOfDelete, hostDeviceId, deviceId);
  }

  @Override
  public Device getAdmin(final String hostDeviceId, final String role) {
    List<Device> devices = query("SELECT * FROM contacts WHERE hostDeviceId IN (?) AND role IN (?)", hostDeviceId, role);
    // When several rows of the host share the role, only the first in cursor order is returned;
    // null is returned when none does.
    return devices.isEmpty() ? null : devices.get(0);
  }

  @Override
  public Cursor selectAll() {
    // The caller owns the returned Cursor and must close it; no arguments are bound.
    return __db.query(RoomSQLiteQuery.acquire("SELECT * FROM contacts", 0));
  }
}
