/*
 * Declares the Room database with three entity tables at schema version 3, and hands out one
 * shared instance built from the application context. getInstance builds the database lazily under
 * a lock and registers two migrations, so an installed version 1 or 2 file is upgraded step by
 * step by adding columns to afotalk_contacts. The three abstract getters supply the DAOs that the
 * local data source works through.
 */
package com.zendavel.afotalk.data.source.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.device.repository.NotificationInfo

@Database(
    entities = [AfobotDeviceInfo::class, AfotalkDeviceInfo::class, NotificationInfo::class],
    version = 3,
    exportSchema = false)
abstract class AfoTalkDatabase: RoomDatabase() {
    abstract fun getAfobotDevicesDao(): AfoBotContactDao
    abstract fun getAfotalkDeviceDao(): AfobotDeviceDao
    abstract fun getNotificationDao(): SessionLocalStore

    companion object {
        private var instance: AfoTalkDatabase? = null
        private val lock = Any()

        /**
         * Every call takes the lock, even after the instance exists; the context from the first
         * call decides which application context is used.
         */
        fun getInstance(context: Context): AfoTalkDatabase {
            return synchronized (lock) {
                if (instance == null) {
                    val builder = Room.databaseBuilder(
                            context.applicationContext,
                            AfoTalkDatabase::class.java,
                            "afotalk.db"
                    )
                    // For a version 1 file Room chains 1 to 2 and then 2 to 3; without a matching
                    // path and with no destructive fallback set, opening an older file fails.
                    builder.addMigrations(migration1To2, migration2To3)
                    instance = builder.build()
                }
                return@synchronized instance!!
            }
        }

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A NOT NULL column added to a table that already has rows needs a default, so
                // each existing row receives the default value.
                database.execSQL(
                        "ALTER TABLE 'afotalk_contacts' ADD COLUMN 'token' TEXT NOT NULL DEFAULT ''"
                )
            }
        }


        private val migration2To3 = object : Migration(2,3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows start with online stored as 0.
                database.execSQL(
                        "ALTER TABLE 'afotalk_contacts' ADD COLUMN 'online' INTEGER NOT NULL DEFAULT 0"
                )
            }
        }
    }
}
