package com.zendavel.afotalk.data.source.remote

import timber.log.Timber
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Writes what HttpLoggingInterceptor logs to the app's log, at debug level.
 */
class TimberLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Timber.d(message)
    }
}
