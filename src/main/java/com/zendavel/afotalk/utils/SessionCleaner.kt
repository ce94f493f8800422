/*
 * Logs the user out on the server and wipes the locally stored login, binding, video-call and
 * settings data.
 */
package com.zendavel.afotalk.utils

import timber.log.Timber
import android.content.Context
import com.zendavel.afotalk.RepositoryProvider
import com.zendavel.afotalk.receiver.BindingPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.zendavel.videocall.util.SettingsPreferences

/**
 * The helper class to run the clean-up session.
 */
class SessionCleaner {
    companion object SessionCleanerCompanion {
        fun cleanUp(context: Context) {
            val preferences = AppPreferences.getInstance(context)
            // The token is read here, before clearAll below erases it; the logout runs on an IO
            // thread and is not awaited, and any error is only logged.
            RepositoryProvider.createRepository(context.applicationContext)
                    .logout(preferences.qcloudAccessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                /* Nothing to do */
                            },
                            { e ->
                                Timber.e(e)
                                /* Ignore any exception here */
                            })
            //Remove all login information
            preferences.clearAll();
            BindingPreferences.get(context).clearAll()
            // The fully qualified name selects the video-call module's AppPreferences, not the one
            // read at the top.
            com.zendavel.videocall.util.AppPreferences.getInstance(context).clear()
            SettingsPreferences.getInstance(context).clear()
            // commit() writes this file synchronously, so it is already empty on disk when cleanUp
            // returns.
            context.getSharedPreferences("com.zendavel.videocall.room.prefs",
                    Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit();
        }
    }
}
