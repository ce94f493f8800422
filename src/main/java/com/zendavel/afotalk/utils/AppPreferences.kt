/*
 * Keeps the app's settings and account data in one private SharedPreferences file and exposes them
 * as typed properties on a single shared instance. Each property hands its reads and writes to a
 * small delegate that uses the property's own name as the storage key, so renaming a property
 * moves it to a new key. Writes go through apply(), while clearAll() uses commit(). Setting any of
 * six account-related string properties also copies the current account values into the video call
 * module's preferences.
 */
package com.zendavel.afotalk.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppPreferences private constructor(context: Context) {

    companion object {
        /**
         * Volatile so the unlocked check in getOrCreate sees an instance that another thread has
         * just published.
         */
        @Volatile
        private var instance : AppPreferences? = null
        @JvmStatic
        fun getOrCreate(context: Context): AppPreferences {
            // The fast path returns without taking the lock. The check is repeated inside the
            // lock, so two threads that both saw null still create only one instance.
            return instance ?: synchronized(lock = AppLocks.lock) {
                // Only the application context is kept, so an Activity passed in by a caller is
                // not held for the life of the process.
                instance ?: AppPreferences(context.applicationContext).also { instance = it }
            }
        }

        // The same instance under the names other screens ask for it by.
        @JvmStatic
        fun obtain(context: Context): AppPreferences = getOrCreate(context)

        @JvmStatic
        fun getInstance(context: Context): AppPreferences = getOrCreate(context)

        @JvmStatic
        fun get(context: Context): AppPreferences = getOrCreate(context)
    }

    private val appContext = context
    /**
     * Every delegate below reads and writes this file, keyed by property name.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("prefs_afotalk", Context.MODE_PRIVATE)

    /**
     * A getter returns the delegate's default whenever the key has never been written or has been
     * cleared.
     */
    private object PrefDelegates {
        fun booleanPref(defaultValue: Boolean): ReadWriteProperty<AppPreferences, Boolean> = BooleanPref(defaultValue)
        fun intPref(defaultValue: Int): ReadWriteProperty<AppPreferences, Int> = IntPref(defaultValue)
        fun longPref(defaultValue: Long = 0): ReadWriteProperty<AppPreferences, Long> = LongPref(defaultValue)
        fun stringPref(defaultValue: String = ""): ReadWriteProperty<AppPreferences, String> = StringPref(defaultValue)

        private class BooleanPref(private val defaultValue: Boolean) :
            ReadWriteProperty<AppPreferences, Boolean> {
            override fun getValue(thisRef: AppPreferences, property: KProperty<*>): Boolean {
                // If the same key was stored earlier as another type, SharedPreferences throws
                // ClassCastException here instead of returning the default.
                return thisRef.prefs.getBoolean(property.name, defaultValue)
            }

            override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: Boolean) {
                // apply() updates the in-memory map at once and writes to disk in the background,
                // so a later read in this process already sees the new value.
                thisRef.prefs.edit().putBoolean(property.name, value).apply()
            }
        }

        private class IntPref(private val defaultValue: Int) :
            ReadWriteProperty<AppPreferences, Int> {
            override fun getValue(thisRef: AppPreferences, property: KProperty<*>): Int {
                return thisRef.prefs.getInt(property.name, defaultValue)
            }

            override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: Int) {
                thisRef.prefs.edit().putInt(property.name, value).apply()
            }
        }

        private class LongPref(private val defaultValue: Long) :
            ReadWriteProperty<AppPreferences, Long> {
            override fun getValue(thisRef: AppPreferences, property: KProperty<*>): Long {
                return thisRef.prefs.getLong(property.name, defaultValue)
            }

            override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: Long) {
                thisRef.prefs.edit().putLong(property.name, value).apply()
            }
        }

        private class StringPref(private val defaultValue: String) :
            ReadWriteProperty<AppPreferences, String> {
            override fun getValue(thisRef: AppPreferences, property: KProperty<*>): String {
                // The !! relies on getString returning the non-null default when the key is
                // absent.
                return thisRef.prefs.getString(property.name, defaultValue)!!
            }

            override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: String) {
                thisRef.prefs.edit().putString(property.name, value).apply()
                // Account data changes are mirrored into the video call module's preferences
                if (property.name == "userAvatarGlobal" || property.name == "qcloudAccessToken" || property.name == "userDisplayName" ||
                    property.name == "userDeviceId" || property.name == "userDeviceToken" || property.name == "userDeviceCode"){
                    // All six values are read back from prefs rather than taken from value, so
                    // every key is re-sent together. For example, setting userDisplayName also
                    // resends the device id and both tokens. The apply() above has already updated
                    // memory, so the new value is included.
                    com.zendavel.videocall.util.AppPreferences.getInstance(thisRef.appContext).setDeviceData(
                        deviceId = thisRef.prefs.getString("userDeviceId", "")!!,
                        accessToken = thisRef.prefs.getString("qcloudAccessToken", "")!!,
                        deviceToken = thisRef.prefs.getString("userDeviceToken", "")!!
                    )
                    com.zendavel.videocall.util.AppPreferences.getInstance(thisRef.appContext).setDeviceInfo(
                        displayName = thisRef.prefs.getString("userDisplayName", "")!!,
                        deviceCode = thisRef.prefs.getString("userDeviceCode", "")!!,
                        avatarGlobalMedium = thisRef.prefs.getString("userAvatarGlobal", "")!!
                    )
                }
            }
        }
    }

    /**
     * Removes every key synchronously and returns whether the write succeeded; afterwards each
     * property reads as its default.
     */
    fun clearAll(): Boolean = prefs.edit().clear().commit()
    var qcloudAccessToken: String by PrefDelegates.stringPref()
    var qcloudRefreshToken: String by PrefDelegates.stringPref()
    var userDeviceCode: String by PrefDelegates.stringPref()
    var userDeviceToken: String by PrefDelegates.stringPref()
    var userDeviceId: String by PrefDelegates.stringPref()
    var userAvatarGlobal: String by PrefDelegates.stringPref()
    var userAvatarCn: String by PrefDelegates.stringPref()
    var userDisplayName: String by PrefDelegates.stringPref()
    var userFcmToken: String by PrefDelegates.stringPref()
    var userNotificationMsgId: String by PrefDelegates.stringPref()
    /**
     * The defaults are false here, true for prefCrashlyticsEnabled and prefShowRating, 0 for the
     * Long and Int properties and an empty string for the String ones.
     */
    var prefDeveloperMode: Boolean by PrefDelegates.booleanPref(false)
    var prefCrashlyticsEnabled: Boolean by PrefDelegates.booleanPref(true)
    var prefUpdateDeviceTime: Long by PrefDelegates.longPref()
    var prefShowRating: Boolean by PrefDelegates.booleanPref(true)
    var prefAfobotSelected: String by PrefDelegates.stringPref()
    var prefMigrated: Boolean by PrefDelegates.booleanPref(false)
    var preSelectedRegionIndex: Int by PrefDelegates.intPref(0)
    var preSelectedTimezoneIndex: Int by PrefDelegates.intPref(0)


}
