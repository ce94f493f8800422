/*
 * Reads and writes user settings as booleans in their own private SharedPreferences file, separate
 * from the device data in AppPreferences. Each getter supplies the default used when its key is
 * unset, and each setter commits synchronously.
 */
package com.zendavel.videocall.util

import android.annotation.SuppressLint
import android.content.Context

class SettingsPreferences private constructor(context: Context) {
    companion object {
        private var instance: SettingsPreferences? = null

        fun getInstance(context: Context): SettingsPreferences {
            // The instance is created on the first call, and the context of later calls is
            // ignored.
            if (instance == null) instance = SettingsPreferences(context)

            return instance!!
        }
    }

    private val prefs = context.getSharedPreferences("com.zendavel.videocall.settings.prefs", Context.MODE_PRIVATE)

    @SuppressLint("ApplySharedPref")
    fun clear() {
        prefs.edit()
                .clear()
                .commit()
    }

    fun isRatingPageEnabled(): Boolean {
        // Unset keys give true here and for the ringtone, and false for auto-answer; each getter
        // and its setter must use the same key string.
        return prefs.getBoolean("com.zendavel.videocall.settings.prefs.RATING_PAGE", true)
    }

    fun isVideoCallAutoAnswer(): Boolean {
        return prefs.getBoolean("com.zendavel.videocall.settings.prefs.VIDEO_CALL_AUTO_ANSWER", false)
    }

    fun isRingtoneEnabled(): Boolean {
        return prefs.getBoolean("com.zendavel.videocall.settings.prefs.RINGTONE", true)
    }

    @SuppressLint("ApplySharedPref")
    fun setRatingPageEnabled(isEnabled: Boolean) {
        prefs.edit().putBoolean("com.zendavel.videocall.settings.prefs.RATING_PAGE", isEnabled).commit()
    }

    @SuppressLint("ApplySharedPref")
    fun setRingtoneEnabled(isEnabled: Boolean) {
        prefs.edit().putBoolean("com.zendavel.videocall.settings.prefs.RINGTONE", isEnabled).commit()
    }
}
