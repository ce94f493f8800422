/*
 * Process-wide singleton that turns an error code into a request to open an error-dialog activity.
 * showErrorDialog returns at once and posts a task to the main looper that runs one second later.
 * That task builds an implicit intent limited to this app's own package, carrying the numeric code
 * and the throwable. Abnormal incoming-call errors are dropped before anything is posted.
 */
package com.zendavel.videocall.ui.error

import timber.log.Timber
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class ErrorDialogManager private constructor(private val context: Context) {
    enum class ErrorCode(val code: Int, private val message: String) {
        UNKNOWN(0, "Unknown error."),
        BACKEND_TIMEOUT(1, "Backend timeout."),
        QVC_NO_RESPONSE(2, "QVC has no response."),
        VIDEOCALL_ABNORMAL(3, "VIDEO_CALL_INCOMING abnormal."),
        CALLEE_NOT_EXIST(400, "Callee not exist"),
        INVALID_REG_ID(412, "Invalid reg id"),
        REMOTE_NEED_UPGRADE(418, "Remote needs upgrade."),
        LOCAL_NEED_UPGRADE(419, "Local needs upgrade."),
        TUNNEL_AGENT_NOT_FOUND(420, "Tunnel agent not found."),
        REJECT_CALL(801, "Callee in busy"),
        CALL_BARRING(802, "Call barring");

        /**
         * Produces text such as "400: Callee not exist".
         */
        override fun toString(): String {
            return "$code: $message"
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun showErrorDialog(errorCode: ErrorCode, throwable: Throwable?, bundle: Bundle? = null) {
        Timber.d("showErrorDialog $errorCode")
        // This code is only logged; no dialog is ever shown for it.
        if (errorCode == ErrorCode.VIDEOCALL_ABNORMAL) return
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // The URI scheme depends on whether the device model name contains that substring.
                val uri: Uri = if (Build.MODEL.contains("AfoBot")) {
                    Uri.parse("videocall_afobot://com.zendavel.videocall.ui.error.show.error.dialog")
                } else {
                    Uri.parse("videocall://com.zendavel.videocall.ui.error.show.error.dialog")
                }
                val intent = Intent("com.zendavel.videocall.ui.error.SHOW_ERROR_DIALOG", uri)
                // The caller's extras are copied, so adding the error keys never changes the
                // caller's Bundle; without extras, a fresh Bundle is used.
                val bundle2: Bundle = if (bundle != null) Bundle(bundle) else Bundle()
                intent.addFlags(805306368)
                bundle2.putInt("msg_error_code", errorCode.code)
                // A null throwable is stored as a null value under the key.
                bundle2.putSerializable("msg_error_caught", throwable)
                intent.putExtras(bundle2)
                // Setting the package limits resolution to activities in this app.
                intent.`package` = context.packageName
                context.startActivity(intent)
            }
        }, 1000L)
    }

    companion object {
        private var instance: ErrorDialogManager? = null

        /**
         * The application context is stored, so the singleton never retains an Activity; whichever
         * context arrives first is the one kept.
         */
        fun getInstance(context: Context): ErrorDialogManager {
            if (instance == null) {
                synchronized(ErrorDialogManager::class.java) {
                    if (instance == null) {
                        instance = ErrorDialogManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
