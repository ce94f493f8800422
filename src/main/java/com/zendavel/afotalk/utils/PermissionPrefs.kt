/*
 * Persists per-permission "denied" flags in a private SharedPreferences file through one shared
 * delegate, with one Boolean key per property, and the companion hands out a single app-wide
 * instance.
 */
package com.zendavel.afotalk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PermissionPrefs private constructor(context: Context) {
    private object PreferenceDelegateFactory {
        fun preference(defaultValue: Boolean): ReadWriteProperty<PermissionPrefs, Boolean> =
            BooleanPreferenceDelegate(defaultValue)

        /**
         * Each property is stored under its own Kotlin property name as the key, so renaming a
         * property leaves its saved value behind under the old key.
         */
        private class BooleanPreferenceDelegate constructor(private val defaultValue: Boolean) : ReadWriteProperty<PermissionPrefs, Boolean> {
            override fun getValue(thisRef: PermissionPrefs, property: KProperty<*>): Boolean =
                thisRef.prefs.getBoolean(property.name, defaultValue)

            override fun setValue(thisRef: PermissionPrefs, property: KProperty<*>, value: Boolean) {
                // apply() updates the in-memory map at once and writes to disk in the background,
                // so a read right after sees the new value.
                thisRef.prefs.edit().putBoolean(property.name, value).apply()
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Reads false until a value has been written.
     */
    var cameraDenied: Boolean by PreferenceDelegateFactory.preference(false)

    var recordAudioDenied: Boolean by PreferenceDelegateFactory.preference(false)

    var readStorageDenied: Boolean by PreferenceDelegateFactory.preference(false)

    var writeStorageDenied: Boolean by PreferenceDelegateFactory.preference(false)

    var bluetoothDenied: Boolean by PreferenceDelegateFactory.preference(false)

    var locationDenied: Boolean by PreferenceDelegateFactory.preference(false)

    companion object PermissionPrefsCompanion {
        private const val FILE_NAME = "prefs_permission"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: PermissionPrefs? = null

        fun getInstance(context: Context): PermissionPrefs {
            // The first call builds the instance from the application context; later calls return
            // it and ignore the context passed.
            return instance ?: PermissionPrefs(context.applicationContext).also { instance = it }
        }

        // The same instance under the name other screens ask for it by.
        fun getOrCreate(context: Context): PermissionPrefs = getInstance(context)
    }
}
