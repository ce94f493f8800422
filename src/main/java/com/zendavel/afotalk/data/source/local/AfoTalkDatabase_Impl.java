package com.zendavel.afotalk.data.source.local;

import androidx.room.l;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AfoTalkDatabase_Impl extends AfoTalkDatabase {
    /**
     * These are volatile so the unsynchronised first check in each DAO getter sees a fully built
     * instance.
     */
    private volatile AfobotContactDao afoBotContactDao;
    private volatile ContactDao afoTalkContactDao;
    private volatile SessionLocalStore notificationDao;

    @Override // androidx.room.j_2
    protected b.q.a.c_2 createOpenHelper(androidx.room.a configuration) {
        // The two hashes passed after this delegate must stay in step with the schema below. The
        // first one is the same value that createAllTables writes into room_master_table.
        l openHelperCallback = new l(configuration, new l.a(3) {

            @Override // androidx.room.l.a
            public void createAllTables(b.q.a.b_2 database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` TEXT NOT NULL, `to_target_ids` TEXT NOT NULL, `message` TEXT NOT NULL, `message_id` TEXT NOT NULL, `from_id` TEXT NOT NULL, `is_read` INTEGER NOT NULL, `device_code` TEXT NOT NULL, `display_name` TEXT NOT NULL, `target_display_name` TEXT NOT NULL, `target_device_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `event` TEXT NOT NULL)");
                // message_id is unique, so a second row with the same message id breaks this
                // constraint.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notification_message_id` ON `notification` (`message_id`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `afobot_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_code` TEXT NOT NULL, `access_control_mode` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_token` TEXT NOT NULL, `device_id` TEXT NOT NULL, `avatar_global` TEXT NOT NULL, `avatar_etag` TEXT NOT NULL, `avatar_cn` TEXT NOT NULL, `display_name` TEXT NOT NULL, `device_type` TEXT NOT NULL, `model_name` TEXT NOT NULL, `locale` TEXT NOT NULL)");
                // Only one afobot_contacts row may exist per device_code.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_afobot_contacts_device_code` ON `afobot_contacts` (`device_code`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS `afotalk_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `afobot_device_id` TEXT NOT NULL, `status` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `display_name` TEXT NOT NULL, `role` TEXT NOT NULL, `device_id` TEXT NOT NULL, `device_code` TEXT NOT NULL, `avatar_etag` TEXT NOT NULL, `avatar_global` TEXT NOT NULL, `avatar_cn` TEXT NOT NULL, `device_type` TEXT NOT NULL, `model_name` TEXT NOT NULL, `token` TEXT NOT NULL, `online` INTEGER NOT NULL)");
                // The pair (afobot_device_id, device_id) is unique, so the same device_id may
                // appear under different afobot devices.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_afotalk_contacts_afobot_device_id_device_id` ON `afotalk_contacts` (`afobot_device_id`, `device_id`)");
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This must equal the first hash passed to the open helper below, or the stored
                // identity will not match.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9bed6067b35073f1d1062a9c7542580c')");
            }

            @Override // androidx.room.l.a
            public void dropAllTables(b.q.a.b_2 database) {
                database.execSQL("DROP TABLE IF EXISTS `notification`");
                database.execSQL("DROP TABLE IF EXISTS `afobot_contacts`");
                database.execSQL("DROP TABLE IF EXISTS `afotalk_contacts`");
                // The tables are dropped before the callbacks run, so callbacks see a database
                // with none of the three tables.
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).b(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            protected void onCreate(b.q.a.b_2 database) {
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).a(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            public void onOpen(b.q.a.b_2 database) {
                // mDatabase is set and the invalidation tracker started before the callbacks run,
                // so callbacks can already use both.
                AfoTalkDatabase_Impl.this.mDatabase = database;
                AfoTalkDatabase_Impl.this.internalInitInvalidationTracker(database);
                if (AfoTalkDatabase_Impl.this.mCallbacks != null) {
                    int size = AfoTalkDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AfoTalkDatabase_Impl.this.mCallbacks.get(i).c(database);
                    }
                }
            }

            @Override // androidx.room.l.a
            public void onPreMigrate(b.q.a.b_2 database) {
                androidx.room.t.c_2.a(database);
            }

            @Override // androidx.room.l.a
            public void onPostMigrate(b.q.a.b_2 database) {
            }

            // Checks each table in turn against what is actually in the database. The first table
            // that differs returns false with an expected-versus-found message. True is returned
            // only when all three match.
            @Override // androidx.room.l.a
            protected l.b_2 onValidateSchema(b.q.a.b_2 database) {
                // Capacity 13 equals the number of notification columns. Columns here must agree
                // one-for-one with the CREATE TABLE statement for notification.
                HashMap hashMap = new HashMap(13);
                // true marks the column NOT NULL. The 1 marks id as the first primary key column,
                // and every other column uses 0.
                hashMap.put("id", new androidx.room.t.g_2.a("id", "INTEGER", true, 1, null, 1));
                hashMap.put("created_at", new androidx.room.t.g_2.a("created_at", "TEXT", true, 0, null, 1));
                hashMap.put("to_target_ids", new androidx.room.t.g_2.a("to_target_ids", "TEXT", true, 0, null, 1));
                hashMap.put("message", new androidx.room.t.g_2.a("message", "TEXT", true, 0, null, 1));
                hashMap.put("message_id", new androidx.room.t.g_2.a("message_id", "TEXT", true, 0, null, 1));
                hashMap.put("from_id", new androidx.room.t.g_2.a("from_id", "TEXT", true, 0, null, 1));
                hashMap.put("is_read", new androidx.room.t.g_2.a("is_read", "INTEGER", true, 0, null, 1));
                hashMap.put("device_code", new androidx.room.t.g_2.a("device_code", "TEXT", true, 0, null, 1));
                hashMap.put("display_name", new androidx.room.t.g_2.a("display_name", "TEXT", true, 0, null, 1));
                hashMap.put("target_display_name", new androidx.room.t.g_2.a("target_display_name", "TEXT", true, 0, null, 1));
                hashMap.put("target_device_id", new androidx.room.t.g_2.a("target_device_id", "TEXT", true, 0, null, 1));
                hashMap.put("device_id", new androidx.room.t.g_2.a("device_id", "TEXT", true, 0, null, 1));
                hashMap.put("event", new androidx.room.t.g_2.a("event", "TEXT", true, 0, null, 1));
                // The empty set is the table's foreign keys, because none of these tables declares
                // any.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(1);
                // This must match the unique index created in createAllTables, including its name
                // and column list.
                hashSet2.add(new androidx.room.t.g_2.d_2("index_notification_message_id", true, Arrays.asList("message_id")));
                androidx.room.t.g_2 notificationTable = new androidx.room.t.g_2("notification", hashMap, hashSet, hashSet2);
                androidx.room.t.g_2 notificationExisting = androidx.room.t.g_2.a(database, "notification");
                if (!notificationTable.equals(notificationExisting)) {
                    return new l.b_2(false, "notification(com.zendavel.afotalk.data.source.NotificationInfo).\n Expected:\n" + notificationTable + "\n Found:\n" + notificationExisting);
                }
                // Thirteen columns, matching the afobot_contacts CREATE TABLE statement.
                HashMap hashMap2 = new HashMap(13);
                hashMap2.put("id", new androidx.room.t.g_2.a("id", "INTEGER", true, 1, null, 1));
                hashMap2.put("device_code", new androidx.room.t.g_2.a("device_code", "TEXT", true, 0, null, 1));
                hashMap2.put("access_control_mode", new androidx.room.t.g_2.a("access_control_mode", "TEXT", true, 0, null, 1));
                hashMap2.put("device_name", new androidx.room.t.g_2.a("device_name", "TEXT", true, 0, null, 1));
                hashMap2.put("device_token", new androidx.room.t.g_2.a("device_token", "TEXT", true, 0, null, 1));
                hashMap2.put("device_id", new androidx.room.t.g_2.a("device_id", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_global", new androidx.room.t.g_2.a("avatar_global", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_etag", new androidx.room.t.g_2.a("avatar_etag", "TEXT", true, 0, null, 1));
                hashMap2.put("avatar_cn", new androidx.room.t.g_2.a("avatar_cn", "TEXT", true, 0, null, 1));
                hashMap2.put("display_name", new androidx.room.t.g_2.a("display_name", "TEXT", true, 0, null, 1));
                hashMap2.put("device_type", new androidx.room.t.g_2.a("device_type", "TEXT", true, 0, null, 1));
                hashMap2.put("model_name", new androidx.room.t.g_2.a("model_name", "TEXT", true, 0, null, 1));
                hashMap2.put("locale", new androidx.room.t.g_2.a("locale", "TEXT", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(1);
                hashSet4.add(new androidx.room.t.g_2.d_2("index_afobot_contacts_device_code", true, Arrays.asList("device_code")));
                androidx.room.t.g_2 afobotTable = new androidx.room.t.g_2("afobot_contacts", hashMap2, hashSet3, hashSet4);
                androidx.room.t.g_2 afobotExisting = androidx.room.t.g_2.a(database, "afobot_contacts");
                if (!afobotTable.equals(afobotExisting)) {
                    return new l.b_2(false, "afobot_contacts(com.zendavel.afotalk.data.source.local.models.AfobotDeviceInfo).\n Expected:\n" + afobotTable + "\n Found:\n" + afobotExisting);
                }
                // Sixteen columns, matching the afotalk_contacts CREATE TABLE statement.
                HashMap hashMap3 = new HashMap(16);
                hashMap3.put("id", new androidx.room.t.g_2.a("id", "INTEGER", true, 1, null, 1));
                hashMap3.put("afobot_device_id", new androidx.room.t.g_2.a("afobot_device_id", "TEXT", true, 0, null, 1));
                hashMap3.put("status", new androidx.room.t.g_2.a("status", "TEXT", true, 0, null, 1));
                hashMap3.put("created_at", new androidx.room.t.g_2.a("created_at", "TEXT", true, 0, null, 1));
                hashMap3.put("updated_at", new androidx.room.t.g_2.a("updated_at", "TEXT", true, 0, null, 1));
                hashMap3.put("display_name", new androidx.room.t.g_2.a("display_name", "TEXT", true, 0, null, 1));
                hashMap3.put("role", new androidx.room.t.g_2.a("role", "TEXT", true, 0, null, 1));
                hashMap3.put("device_id", new androidx.room.t.g_2.a("device_id", "TEXT", true, 0, null, 1));
                hashMap3.put("device_code", new androidx.room.t.g_2.a("device_code", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_etag", new androidx.room.t.g_2.a("avatar_etag", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_global", new androidx.room.t.g_2.a("avatar_global", "TEXT", true, 0, null, 1));
                hashMap3.put("avatar_cn", new androidx.room.t.g_2.a("avatar_cn", "TEXT", true, 0, null, 1));
                hashMap3.put("device_type", new androidx.room.t.g_2.a("device_type", "TEXT", true, 0, null, 1));
                hashMap3.put("model_name", new androidx.room.t.g_2.a("model_name", "TEXT", true, 0, null, 1));
                hashMap3.put("token", new androidx.room.t.g_2.a("token", "TEXT", true, 0, null, 1));
                hashMap3.put("online", new androidx.room.t.g_2.a("online", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(1);
                // Column order is part of the index definition and must match the CREATE statement
                // exactly.
                hashSet6.add(new androidx.room.t.g_2.d_2("index_afotalk_contacts_afobot_device_id_device_id", true, Arrays.asList("afobot_device_id", "device_id")));
                androidx.room.t.g_2 afotalkTable = new androidx.room.t.g_2("afotalk_contacts", hashMap3, hashSet5, hashSet6);
                androidx.room.t.g_2 afotalkExisting = androidx.room.t.g_2.a(database, "afotalk_contacts");
                if (afotalkTable.equals(afotalkExisting)) {
                    return new l.b_2(true, null);
                }
                return new l.b_2(false, "afotalk_contacts(com.zendavel.afotalk.data.source.local.models.AfotalkDeviceInfo).\n Expected:\n" + afotalkTable + "\n Found:\n" + afotalkExisting);
            }
        }, "9bed6067b35073f1d1062a9c7542580c", "59e100e310c0a1fb2f75fa5884ee0db2");
        // Name and callback come from the configuration, and the factory it carries creates the
        // actual helper.
        b.q.a.c_2.b_2.a builder = b.q.a.c_2.b_2.a(configuration.b);
        builder.c(configuration.c);
        builder.b(openHelperCallback);
        return configuration.a.a(builder.a());
    }

    @Override // androidx.room.j_2
    protected androidx.room.g_2 createInvalidationTracker() {
        // Only these three tables are watched. A new table must be listed here for change
        // notifications to fire for it.
        return new androidx.room.g_2(this, new HashMap(0), new HashMap(0), "notification", "afobot_contacts", "afotalk_contacts");
    }

    @Override // androidx.room.j_2
    public void clearAllTables() {
        // Blocking database work is refused on the main thread.
        super.assertNotMainThread();
        b.q.a.b_2 database = super.getOpenHelper().b0();
        try {
            // All three deletes run in one transaction, so either every table is emptied or none
            // is.
            super.beginTransaction();
            database.execSQL("DELETE FROM `notification`");
            database.execSQL("DELETE FROM `afobot_contacts`");
            database.execSQL("DELETE FROM `afotalk_contacts`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction is always ended, even if a delete throws, and
            // setTransactionSuccessful is skipped in that case.
            super.endTransaction();
            database.e0("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot run VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open.
            if (!database.inTransaction()) {
                database.execSQL("VACUUM");
            }
        }
    }

    @Override // com.zendavel.afotalk.data.source.local.AfoTalkDatabase
    public SessionLocalStore notificationDao() {
        SessionLocalStore sessionLocalStore;
        // Double-checked locking. The fast path avoids the lock once the DAO exists, and the
        // second check inside the lock ensures only one instance is ever created.
        if (this.notificationDao != null) {
            return this.notificationDao;
        }
        synchronized (this) {
            if (this.notificationDao == null) {
                this.notificationDao = new NotificationDaoImpl(this);
            }
            // The field is read again under the lock so that the value returned is the one set
            // there.
            sessionLocalStore = this.notificationDao;
        }
        return sessionLocalStore;
    }

    @Override // com.zendavel.afotalk.data.source.local.AfoTalkDatabase
    public AfobotContactDao afobotContactDao() {
        AfobotContactDao afobotContactDao;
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
    public ContactDao contactDao() {
        ContactDao contactDao;
        if (this.afoTalkContactDao != null) {
            return this.afoTalkContactDao;
        }
        synchronized (this) {
            if (this.afoTalkContactDao == null) {
                this.afoTalkContactDao = new ContactDaoImpl(this);
            }
            contactDao = this.afoTalkContactDao;
        }
        return contactDao;
    }
}
