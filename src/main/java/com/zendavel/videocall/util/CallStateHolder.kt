package com.zendavel.videocall.util

import android.annotation.SuppressLint
import android.content.Context

/**
 * What the phone is busy with, shared by the call screens, the remote desktop and the push
 * receiver. ActiveFlag tells whether a session is on and of which kind: a video call or the remote
 * view of a robot (both with a call screen) or, without a call screen, a remote desktop session.
 */
class CallStateHolder private constructor(context: Context) {

    /**
     * The call screen has closed: no session is on.
     */
    fun onCallEnded() {
        ActiveFlag.setActive(false)
    }

    object ActiveFlag {
        @Volatile
        private var on = false
        /**
         * The kind of the call screen that is open, null when none is.
         */
        @Volatile
        var function: CallFunctionType? = null
        /**
         * The call itself is on (VideoCallActivity), not only ringing (CallingActivity).
         */
        @Volatile
        var inCall = false

        var active: Boolean
            get() = on
            @JvmName("assignActive") set(value) = setActive(value)

        fun setActive(active: Boolean) {
            on = active
            if (!active) {
                function = null
                inCall = false
            }
        }

        fun isCallActive() = on

        fun isVideoCallActive() = on && function != null && function != CallFunctionType.REMOTE_VIEW

        fun isRemoteDesktopActive() = on && function == null

        fun isCalling() = isVideoCallActive() && !inCall

        fun isInCall() = isVideoCallActive() && inCall
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CallStateHolder? = null

        @JvmStatic
        val activeFlag = ActiveFlag

        /**
         * A call screen is ringing.
         */
        @JvmStatic
        val isNewCallInProgress: Boolean
            get() = ActiveFlag.isCallActive() && ActiveFlag.function != null && !ActiveFlag.inCall

        /**
         * Some session is on.
         */
        @JvmStatic
        val isCallStateNotNone: Boolean
            get() = ActiveFlag.isCallActive()

        @JvmStatic
        fun setActive(active: Boolean) = ActiveFlag.setActive(active)

        @JvmStatic
        fun getInstance(context: Context): CallStateHolder =
            instance ?: synchronized(this) {
                instance ?: CallStateHolder(context.applicationContext).also { instance = it }
            }
    }
}

typealias ActiveFlag = CallStateHolder.ActiveFlag
