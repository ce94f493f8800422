/*
 * Implements a Room database of three tables: notification, afobot_contacts and afotalk_contacts.
 * createOpenHelper wraps a delegate whose methods create, drop, open and validate the schema. The
 * CREATE statements and the expected shapes in onValidateSchema must stay in step, since
 * validation compares them column by column and index by index. The open callback stores the live
 * database and starts the invalidation tracker, which watches the same three tables. Each DAO
 * getter builds its instance once, on first use, under this object's lock. clearAllTables empties
 * all three tables in one transaction and then compacts the file.
 */
package com.zendavel.afotalk.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AfoTalkDatabase_Impl extends AfoTalkDatabase {
    /**
     * These fields are volatile so that a getter's unlocked first read sees an instance that
     * another thread built completely inside the lock.
     */
    private volatile AfoBotContactDao afoBotContactDao;
    private volatile AfobotDeviceDao afoTalkContactDao;
    private volatile SessionLocalStore notificationDao;

    @Override // androidx.room.j_2
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper calls this delegate as the database is created, opened, migrated or
        // validated. The 3 is the schema version it is given.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {

            @Override // androidx.room.l.a
            public void createAllTables(SupportSQLiteDatabase database) {
                // Every column is NOT NULL and each table has an autoincrement integer id.
                // onValidateSchema expects exactly this shape, so any change here must be made
                // there too.
                database.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL, `to_target_ids` TEXT NOT NULL, `message` TEXT NOT NULL, `message_id` TEXT NOT NULL, `from_id` TEXT NOT NULL, `is_read` INTEGER NOT NULL, `device_code` TEXT NOT NULL, `display_name` TEXT NOT NULL, `target_display_name` TEXT NOT NULL, `target_device_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `event` TEXT NOT NULL)");
                // No two notification rows may share a message_id.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notification_message_id` ON `notification` (`message_id`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `afobot_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_code` TEXT NOT NULL, `access_control_mode` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_token` TEXT NOT NULL, `device_id` TEXT NOT NULL, `avatar_global` TEXT NOT NULL, `avatar_etag` TEXT NOT NULL, `avatar_cn` TEXT NOT NULL, `display_name` TEXT NOT NULL, `device_type` TEXT NOT NULL, `model_name` TEXT NOT NULL, `locale` TEXT NOT NULL)");
                // Each afobot contact row must have a distinct device_code.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_afobot_contacts_device_code` ON `afobot_contacts` (`device_code`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `afotalk_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `afobot_device_id` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `display_name` TEXT NOT NULL, `role` TEXT NOT NULL, `device_id` TEXT NOT NULL, `device_code` TEXT NOT NULL, `avatar_etag` TEXT NOT NULL, `avatar_global` TEXT NOT NULL, `avatar_cn` TEXT NOT NULL, `device_type` TEXT NOT NULL, `model_name` TEXT NOT NULL, `token` TEXT NOT NULL, `online` INTEGER NOT NULL)");
                // The unique index covers the pair of columns. Rows (A, d1) and (B, d1) can both
                // exist, but a second (A, d1) cannot.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_afotalk_contacts_afobot_device_id_device_id` ON `afotalk_contacts` (`afobot_device_id`, `device_id`)");
                // INSERT OR REPLACE on a fixed id keeps a single row here. Its hash must equal the
                // first hash string passed to RoomOpenHelper.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9bed6067b35073f1d1062a9c7542580c')");
            }

            @Override // androidx.room.l.a
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Drop order does not matter because no table declares foreign keys; the
                // foreign-key sets in validation are all empty.
                database.execSQL("DROP TABLE IF EXISTS `notification`");
                database.execSQL("DROP TABLE IF EXISTS `afobot_contacts`");
                database.execSQL("DROP TABLE IF EXISTS `afotalk_contacts`");
                // mCallbacks may be null when none were registered, so each loop is guarded.
                // Callbacks are told in list order.
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            protected void onCreate(SupportSQLiteDatabase database) {
                // Creation is forwarded to each registered callback, with the same null guard.
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).onCreate(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            public void onOpen(SupportSQLiteDatabase database) {
                // The database is stored first, so the field is already set when the invalidation
                // tracker and the callbacks receive it.
                AfoTalkDatabase_Impl.this.mDatabase = database;
                AfoTalkDatabase_Impl.this.internalInitInvalidationTracker(database);
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            public void onPreMigrate(SupportSQLiteDatabase database) {
                // Clears Room's FTS sync triggers before migrating; none of the tables created
                // above is an FTS table.
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override // androidx.room.l.a
            public void onPostMigrate(SupportSQLiteDatabase database) {
            }

            @Override // androidx.room.l.a
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                // Builds the expected shape of each table and compares it with what TableInfo.read
                // finds in the database. Tables are checked in order, and the first mismatch ends
                // validation, so later tables go unchecked.
                HashMap hashMap = new HashMap(13);
                // In this Column, true and the following 1 make id NOT NULL and the first
                // primary-key column. Every other column has true and 0: NOT NULL and not part of
                // the key, matching the CREATE statements.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                hashMap.put("to_target_ids", new TableInfo.Column("to_target_ids", "TEXT", true, 0, null, 1));
                hashMap.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
                hashMap.put("message_id", new TableInfo.Column("message_id", "TEXT", true, 0, null, 1));
                hashMap.put("from_id", new TableInfo.Column("from_id", "TEXT", true, 0, null, 1));
                hashMap.put("is_read", new TableInfo.Column("is_read", "INTEGER", true, 0, null, 1));
                hashMap.put("device_code", new TableInfo.Column("device_code", "TEXT", true, 0, null, 1));
                hashMap.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                hashMap.put("target_display_name", new TableInfo.Column("target_display_name", "TEXT", true, 0, null, 1));
                hashMap.put("target_device_id", new TableInfo.Column("target_device_id", "TEXT", true, 0, null, 1));
                hashMap.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, 1));
                hashMap.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, 1));
                // This table declares no foreign keys, so its set is empty.
                HashSet hashSet = new HashSet(0);
                // The one expected index is unique and on message_id.
                HashSet hashSet2 = new HashSet(1);
                hashSet2.add(new TableInfo.Index("index_notification_message_id", true, Arrays.asList("message_id")));
                TableInfo notificationTable = new TableInfo("notification", hashMap, hashSet, hashSet2);
                TableInfo notificationExisting = TableInfo.read(database, "notification");
                // TableInfo equality covers columns, foreign keys and indices. If message_id had
                // lost its unique index, say, this check fails and the message shows the expected
                // and found shapes together.
                if (!notificationTable.equals(notificationExisting)) {
                    return new RoomOpenHelper.ValidationResult(false, "notification(com.zendavel.afotalk.data.source.NotificationInfo).\n Expected:\n" + notificationTable + "\n Found:\n" + notificationExisting);
                }
                // afobot_contacts follows the same pattern: 13 columns, no foreign keys, and a
                // unique index on device_code.
                HashMap hashMap2 = new HashMap(13);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap2.put("device_code", new TableInfo.Column("device_code", "TEXT", true, 0, null, 1));
                hashMap2.put("access_control_mode", new TableInfo.Column("access_control_mode", "TEXT", true, 0, null, 1));
                hashMap2.put("device_name", new TableInfo.Column("device_name", "TEXT", true, 0, null, 1));
                hashMap2.put("device_token", new TableInfo.Column("device_token", "TEXT", true, 0, null, 1));
                hashMap2.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_global", new TableInfo.Column("avatar_global", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_etag", new TableInfo.Column("avatar_etag", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_cn", new TableInfo.Column("avatar_cn", "TEXT", true, 0, null, 1));
                hashMap2.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                hashMap2.put("device_type", new TableInfo.Column("device_type", "TEXT", true, 0, null, 1));
                hashMap2.put("model_name", new TableInfo.Column("model_name", "TEXT", true, 0, null, 1));
                hashMap2.put("locale", new TableInfo.Column("locale", "TEXT", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(1);
                hashSet4.add(new TableInfo.Index("index_afobot_contacts_device_code", true, Arrays.asList("device_code")));
                TableInfo afobotTable = new TableInfo("afobot_contacts", hashMap2, hashSet3, hashSet4);
                TableInfo afobotExisting = TableInfo.read(database, "afobot_contacts");
                if (!afobotTable.equals(afobotExisting)) {
                    return new RoomOpenHelper.ValidationResult(false, "afobot_contacts(com.zendavel.afotalk.data.source.local.models.AfobotDeviceInfo).\n Expected:\n" + afobotTable + "\n Found:\n" + afobotExisting);
                }
                // afotalk_contacts has 16 columns, hence the larger map. Its one unique index
                // spans two columns, listed in the same order as in its CREATE INDEX.
                HashMap hashMap3 = new HashMap(16);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap3.put("afobot_device_id", new TableInfo.Column("afobot_device_id", "TEXT", true, 0, null, 1));
                hashMap3.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                hashMap3.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, 1));
                hashMap3.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, 1));
                hashMap3.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                hashMap3.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, 1));
                hashMap3.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, 1));
                hashMap3.put("device_code", new TableInfo.Column("device_code", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_etag", new TableInfo.Column("avatar_etag", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_global", new TableInfo.Column("avatar_global", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_cn", new TableInfo.Column("avatar_cn", "TEXT", true, 0, null, 1));
                hashMap3.put("device_type", new TableInfo.Column("device_type", "TEXT", true, 0, null, 1));
                hashMap3.put("model_name", new TableInfo.Column("model_name", "TEXT", true, 0, null, 1));
                hashMap3.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, 1));
                hashMap3.put("online", new TableInfo.Column("online", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(1);
                hashSet6.add(new TableInfo.Index("index_afotalk_contacts_afobot_device_id_device_id", true, Arrays.asList("afobot_device_id", "device_id")));
                TableInfo afotalkTable = new TableInfo("afotalk_contacts", hashMap3, hashSet5, hashSet6);
                TableInfo afotalkExisting = TableInfo.read(database, "afotalk_contacts");
                // The result is valid only when this last table also matches, and then the message
                // is null.
                if (afotalkTable.equals(afotalkExisting)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "afotalk_contacts(com.zendavel.afotalk.data.source.local.models.AfotalkDeviceInfo).\n Expected:\n" + afotalkTable + "\n Found:\n" + afotalkExisting);
            }
        }, "9bed6067b35073f1d1062a9c7542580c", "59e100e310c0a1fb2f75fa5884ee0db2");
        // The configuration takes the context and file name from Room's configuration and uses the
        // wrapped delegate as its callback. The configured factory then builds the actual open
        // helper.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelperCallback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // androidx.room.j_2
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views, so only these three
        // table names are watched for changes.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "notification", "afobot_contacts", "afotalk_contacts");
    }

    @Override // androidx.room.j_2
    public void clearAllTables() {
        // This must not run on the main thread, since the deletes, the checkpoint and VACUUM are
        // blocking disk work.
        super.assertNotMainThread();
        SupportSQLiteDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // All three deletes share one transaction, so they commit together. If one throws,
            // none of them is kept.
            database.execSQL("DELETE FROM `notification`");
            database.execSQL("DELETE FROM `afobot_contacts`");
            database.execSQL("DELETE FROM `afotalk_contacts`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even after a failure, and it commits only when
            // setTransactionSuccessful was reached.
            super.endTransaction();
            // The full WAL checkpoint writes logged changes into the main file before VACUUM
            // compacts it, and the returned cursor is closed at once.
            database.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            if (!database.inTransaction()) {
                database.execSQL("VACUUM");
            }
        }
    }

    @Override // com.zendavel.afotalk.data.source.local.AfoTalkDatabase
    public SessionLocalStore getNotificationDao() {
        SessionLocalStore sessionLocalStore;
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // inside the lock stops two threads from each building an instance.
        if (this.notificationDao != null) {
            return this.notificationDao;
        }
        synchronized (this) {
            if (this.notificationDao == null) {
                // The field is typed SessionLocalStore but holds a NotificationDaoImpl bound to
                // this database.
                this.notificationDao = new NotificationDaoImpl(this);
            }
            sessionLocalStore = this.notificationDao;
        }
        return sessionLocalStore;
    }

    @Override // com.zendavel.afotalk.data.source.local.AfoTalkDatabase
    public AfoBotContactDao getAfobotDevicesDao() {
        AfoBotContactDao afobotContactDao;
        // The same lazy, locked creation applies to the AfoBotContactDao.
        if (this.afoBotContactDao != null) {
            return this.afoBotContactDao;
        }
        synchronized (this) {
            if (this.afoBotContactDao == null) {
                this.afoBotContactDao = new AfobotContactDaoImpl(this);
            }
            afobotContactDao = this.afoBotContactDao;
        }
        return afobotContactDao;
    }

    @Override // com.zendavel.afotalk.data.source.local.AfoTalkDatabase
    public AfobotDeviceDao getAfotalkDeviceDao() {
        AfobotDeviceDao contactDao;
        if (this.afoTalkContactDao != null) {
            return this.afoTalkContactDao;
        }
        synchronized (this) {
            if (this.afoTalkContactDao == null) {
                // The field named afoTalkContactDao holds a ContactDaoImpl, which is returned as
                // AfobotDeviceDao.
                this.afoTalkContactDao = new ContactDaoImpl(this);
            }
            contactDao = this.afoTalkContactDao;
        }
        return contactDao;
    }
}
