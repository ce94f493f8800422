/*
 * Sets up process-wide state when the app starts: a one-time preference migration, logging and
 * optional crash reporting, tracking of the resumed activity, and a background job. The migration
 * copies values from the older CloudInfoPrefs and LocalInfoPrefs stores into AppPreferences. It
 * runs before crash reporting is set up, so a migrated crash-reporting flag is already in place
 * when it is read. Activity callbacks keep currentActivity pointing at whichever activity is
 * resumed, and a NetworkConnectedWorker is queued to run once an unmetered network is available.
 */
package com.zendavel.afotalk

import timber.log.Timber
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.crashlytics.android.Crashlytics
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.CloudInfoPrefs
import com.zendavel.afotalk.utils.LocalInfoPrefs
import com.zendavel.afotalk.utils.QuietLogTree
import io.fabric.sdk.android.Fabric

open class MainApplication : Application() {
    /**
     * This is null between one activity's pause and the next resume, so callers of
     * getForegroundActivity must handle null.
     */
    private var currentActivity: Activity? = null

    private val afotalkPrefs: CloudInfoPrefs by lazy {
        CloudInfoPrefs.getInstance(this)
    }
    private val sharedPreferences: LocalInfoPrefs by lazy {
        LocalInfoPrefs.getInstance(this)
    }
    private val settings: AppPreferences by lazy {
        AppPreferences.getOrCreate(this)
    }

    fun getForegroundActivity(): Activity? {
        Timber.d("getForegroundActivity $currentActivity")
        return currentActivity
    }

    override fun onCreate() {
        super.onCreate()

        // Migrate data
        if (!settings.prefMigrated) {
            // Migration only happens when the old store has an access token and the new one has
            // none. Otherwise prefMigrated stays false, and this check repeats on every launch.
            if (sharedPreferences.userAccessToken.isNotEmpty() && settings.qcloudAccessToken.isEmpty()) {
                syncPreferences()
                settings.prefMigrated = true
            }
        }

        Timber.plant(QuietLogTree())
        if (settings.prefCrashlyticsEnabled) {
            Fabric.with(this, Crashlytics())
        }

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
                Timber.d("onActivityResumed: $activity")
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                Timber.d("onActivityPaused: $activity")
                // Clearing on pause without checking which activity paused works because the next
                // activity is resumed only after the current one pauses, so it sets the field
                // afterward.
                currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })

        // Clear room preferences
        getSharedPreferences("com.zendavel.videocall.room.prefs", Context.MODE_PRIVATE).edit().clear().commit()
        // Each process start enqueues a fresh one-time request, which waits until an unmetered
        // network, such as Wi-Fi, is connected.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .build()
        val request = OneTimeWorkRequest.Builder(NetworkConnectedWorker::class.java)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance().enqueue(request)
    }

    private fun syncPreferences() {
        // Every listed value in AppPreferences is overwritten with the old store's value, even
        // when that value is empty.
        settings.qcloudAccessToken = sharedPreferences.userAccessToken
        settings.qcloudRefreshToken = sharedPreferences.userRefreshToken
        settings.userAvatarCn = afotalkPrefs.avatarCnMedium
        settings.userAvatarGlobal = afotalkPrefs.avatarGlobalMedium
        settings.userDeviceCode = afotalkPrefs.deviceCode
        settings.userDeviceId = afotalkPrefs.deviceId
        settings.userDeviceToken = afotalkPrefs.deviceToken
        settings.userDisplayName = afotalkPrefs.displayName
        settings.userFcmToken = sharedPreferences.firebaseTokenToken
        settings.prefDeveloperMode = sharedPreferences.isDeveloperMode
        settings.prefCrashlyticsEnabled = sharedPreferences.isCrashlyticsEnabled
        settings.prefShowRating = sharedPreferences.isShowRating
        settings.prefUpdateDeviceTime = sharedPreferences.updateDeviceTime
        settings.prefAfobotSelected = sharedPreferences.afobotSelected
    }
}
