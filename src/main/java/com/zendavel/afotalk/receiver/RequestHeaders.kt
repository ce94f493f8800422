/*
 * Builds a fresh map of HTTP request headers that describe the app and the device, served through
 * one lazily created shared instance.
 */
package com.zendavel.afotalk.receiver

import android.content.Context
import android.os.Build

import com.zendavel.videocall.util.AppPreferences

class RequestHeaders(context: Context) {

    private val deviceStore: AppPreferences = AppPreferences.getInstance(context)

    /**
     * Each call returns a new map, so callers may change it freely. The device id is read from the
     * stored preferences on every call, while the model, OS release and serial come from Build.
     */
    fun buildHeaders(): HashMap<String, String> {
        return HashMap<String, String>().apply {
            put("X-QNAP-APP-ID", "YOUR_APP_ID")
            put("X-QNAP-APP-VER", "2.5.0")
            put("X-QNAP-MODEL", Build.MODEL)
            put("X-QNAP-DEV-ID", deviceStore.deviceId)
            put("X-QNAP-FIRMWARE", Build.VERSION.RELEASE)
            put("X-QNAP-DIGEST", Build.SERIAL)
        }
    }

    companion object factory {
        private var instance: RequestHeaders? = null

        /**
         * The context from the first call creates the instance; later contexts are ignored.
         */
        fun getInstance(context: Context): RequestHeaders {
            var headers = instance
            if (headers == null) {
                headers = RequestHeaders(context)
                instance = headers
            }
            return headers
        }
    }
}
