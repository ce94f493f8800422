package com.zendavel.videocall.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

/**
 * The ringtone of the call screen that is ringing, at most one at a time.
 */
class CallSoundManager private constructor(context: Context) {
    private var ringtone: RingtonePlayer? = null

    /**
     * Rings on the activity's screen: always for an incoming call, for an outgoing one as the
     * ringtone setting says.
     */
    fun startRingtone(activity: Activity, isIncomingCall: Boolean) {
        stopRingtone()
        ringtone = RingtonePlayer(activity).also { it.start(isIncomingCall) }
    }

    fun stopRingtone() {
        ringtone?.stop()
        ringtone = null
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CallSoundManager? = null

        @JvmStatic
        fun getInstance(context: Context): CallSoundManager =
            instance ?: synchronized(this) {
                instance ?: CallSoundManager(context.applicationContext).also { instance = it }
            }
    }
}
