/*
 * Stores the device's identity and profile values in a private SharedPreferences file and reads
 * two of them back. Each setter writes its group of keys in one editor and one commit, so the
 * group is saved together. clear removes every key in this file but leaves the separate file used
 * by SettingsPreferences untouched.
 */
package com.zendavel.videocall.util

import android.annotation.SuppressLint
import android.content.Context
import timber.log.Timber

class AppPreferences private constructor(context: Context) {

    companion object {
        private var instance: AppPreferences? = null

        /**
         * The first call creates the instance, and later calls return it and ignore the context
         * they pass.
         */
        fun getInstance(context: Context): AppPreferences {
            val appPreferences = instance ?: AppPreferences(context);
            instance = appPreferences;
            return appPreferences;
        }
    }

    private val prefs = context.getSharedPreferences("com.zendavel.videocall.data.prefs", Context.MODE_PRIVATE)

    @SuppressLint("ApplySharedPref")
    fun clear() {
        Timber.d("clear")
        // commit writes synchronously and returns only after the change is saved, unlike apply,
        // which is why the lint warning is suppressed.
        prefs.edit()
                .clear()
                .commit()
        Timber.d("clear done")
    }

    @SuppressLint("ApplySharedPref")
    fun setDeviceData(deviceId: String, accessToken: String, deviceToken: String) {
        Timber.d("setData")
        prefs.edit()
                .putString("com.zendavel.videocall.data.prefs.DEVICE_ID", deviceId)
                .putString("com.zendavel.videocall.data.prefs.ACCESS_TOKEN", accessToken)
                .putString("com.zendavel.videocall.data.prefs.DEVICE_TOKEN", deviceToken)
                .commit()
        Timber.d("setData Done")
    }

    @SuppressLint("ApplySharedPref")
    fun setDeviceInfo(displayName: String, deviceCode: String, avatarGlobalMedium: String) {
        Timber.d("setDeviceInfo $displayName $deviceCode $avatarGlobalMedium")
        prefs.edit()
                .putString("com.zendavel.videocall.data.prefs.DEVICE_CODE", deviceCode)
                .putString("com.zendavel.videocall.data.prefs.DISPLAY_NAME", displayName)
                .putString("com.zendavel.videocall.data.prefs.AVATAR_GLOBAL_MEDIUM", avatarGlobalMedium)
                .commit()
        Timber.d("setDeviceInfo Done")
    }

    /**
     * An unset key yields the empty default, so this is "" before setDeviceData runs or after
     * clear.
     */
    val deviceId: String get() = prefs.getString("com.zendavel.videocall.data.prefs.DEVICE_ID", "")!!

    val displayName: String get() = prefs.getString("com.zendavel.videocall.data.prefs.DISPLAY_NAME", "")!!
}
