/*
 * Declares the Room database for the Device and History entities at schema version 2 and lazily
 * builds one shared instance of it, registering the migration from version 1.
 */
package com.zendavel.videocall.data.source.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zendavel.videocall.data.Device
import com.zendavel.videocall.data.History

@Database(entities = [Device::class, History::class], version = 2)
abstract class VideoCallDatabase : RoomDatabase() {
    abstract fun devicesDao(): DevicesDao
    abstract fun historyDao(): HistoryDao

    companion object {
        private var instance: VideoCallDatabase? = null
        private val lock = Any()

        /**
         * Adds modelName to contacts; the DEFAULT lets existing rows meet NOT NULL, and without
         * this registered path Room would not open a version-1 file.
         */
        private val MIGRATION_1_2 = object : Migration(1,2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE 'contacts' ADD COLUMN 'modelName' TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Uses applicationContext so the database does not hold on to an Activity.
         */
        fun getInstance(context: Context): VideoCallDatabase {
            synchronized(lock) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.applicationContext, VideoCallDatabase::class.java, "com.zendavel.videocall.db")
                            .addMigrations(MIGRATION_1_2)
                            .build()
                }
                return instance!!
            }
        }
    }
}
