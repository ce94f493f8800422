/*
 * Pushes a new display name for a device to the server and reports the outcome through two
 * LiveData flags, loading and success. updateDeviceName does one remote update and then stores the
 * name in app preferences. updateDeviceCode makes the same update, then looks the device up by its
 * code and writes the returned record to local storage. Each step runs on the IO scheduler and
 * delivers on the main thread. Every subscription, nested ones included, goes into one
 * CompositeDisposable that onCleared disposes.
 */
package com.zendavel.afotalk.setting.user

import timber.log.Timber
import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.DeviceInfo
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoReqBody
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.utils.AppPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * activity supplies the context for ApiErrorHandler and the application context for preferences.
 */
class DeviceInfoViewModel(var activity: Activity, private val repo: DeviceRepository) : ViewModel() {
    /**
     * Set to true when an update starts and back to false in every terminal branch of its chain.
     */
    private var loading = MutableLiveData<Boolean>()
    private var success = MutableLiveData<Boolean>()
    /**
     * Nested subscriptions are added here too, so one dispose cancels a chain at whatever step it
     * has reached.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Lazy, so preferences are only looked up the first time a name update succeeds.
     */
    private val manager: AppPreferences by lazy { AppPreferences.getOrCreate(activity.applicationContext) }

    override fun onCleared() {
        super.onCleared()
        // Disposing stops pending callbacks from writing LiveData or calling the error handler
        // after the ViewModel is gone.
        disposables.dispose()
    }

    fun getSuccess(): LiveData<Boolean> {
        return success
    }

    fun getLoading(): LiveData<Boolean> {
        return loading
    }

    /**
     * deviceCode is not part of the update request; it is only used after a successful update to
     * look the device up again.
     */
    fun updateDeviceCode(deviceId: String, deviceToken: String, deviceName: String, deviceCode: String) {
        loading.setValue(true)
        // The request carries only displayName; the other two body fields are passed as null.
        val info = DeviceInfo()
        info.displayName = deviceName

        val b = repo.updateDeviceInfo(deviceId, deviceToken, DeviceInfoReqBody(null, null, info))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                searchDevice(deviceCode)
            }, {
                ApiErrorHandler.onError(activity, it, true)
                loading.setValue(false)
                success.setValue(false)
            })
        disposables.add(b)
    }

    private fun searchDevice(deviceCode: String) {
        val b = repo.getDeviceInfo(deviceCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only the first search result is read; the nullable cast lets each field below
                // fall back to an empty string instead of failing.
                val res = it.result[0] as SearchDeviceResult?
                val deviceId = res?.deviceId ?: ""
                val deviceToken = res?.token ?: ""
                val displayName = res?.info?.displayName ?: ""
                val global = res?.avatars?.global?.medium ?: ""
                val custom = res?.avatars?.cn?.medium ?: ""

                // The local write starts only after the lookup returns, so the stored record
                // reflects the server's copy including the new name.
                disposables.add(repo.updateLocalDevice(deviceId, deviceToken, displayName, global, custom)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loading.setValue(false)
                        success.setValue(true)
                    }, {
                        Timber.e(it)
                        loading.setValue(false)
                        success.setValue(true)
                    }))
            }, {
                ApiErrorHandler.onError(activity, it)
                loading.setValue(false)
                success.setValue(true)
            })
        disposables.add(b)
    }

    fun updateDeviceName(deviceId: String, deviceToken: String, deviceName: String) {
        loading.setValue(true)
        val info = DeviceInfo()
        info.displayName = deviceName

        val b = repo.updateDeviceInfo(deviceId, deviceToken, DeviceInfoReqBody(null, null, info))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The preference is written only after the server accepts the new name, so a
                // failed request leaves the stored name unchanged.
                manager.userDisplayName = deviceName
                loading.setValue(false)
                success.setValue(true)
            }, {
                ApiErrorHandler.onError(activity, it)
                loading.setValue(false)
                success.setValue(false)
            })
        disposables.add(b)
    }
}
