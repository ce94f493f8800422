/*
 * Drives a device avatar screen: it deletes or replaces a device's avatar and loads one device's
 * info. Each request runs through the repository on the IO scheduler, with results delivered on
 * the main thread. Both avatar calls report into one LiveData as an UpdateResult, so observers see
 * only the latest of DELETED, UPDATED or FAILED, with no note of which call produced it. All
 * subscriptions share one CompositeDisposable that is cleared in onCleared.
 */
package com.zendavel.afotalk.setting.user

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult
import com.zendavel.afotalk.device.repository.DeviceRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class DeviceAvatarViewModel(var activity: Activity, private val repository: DeviceRepository) : ViewModel() {
    private val disposables = CompositeDisposable()

    private val avatarStatus = MutableLiveData<UpdateResult>()
    private val deviceInfo = MutableLiveData<SearchDeviceResult>()

    fun getAvatarStatus(): LiveData<UpdateResult> {
        return avatarStatus
    }

    fun getDeviceInfo(): LiveData<SearchDeviceResult> {
        return deviceInfo
    }

    fun deleteAvatar(deviceId: String, deviceToken: String) {
        disposables.add(repository.deleteAvatar(deviceId, deviceToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response body is ignored; completing without error is enough to report
                    // DELETED.
                    avatarStatus.value = UpdateResult.DELETED
                }, {
                    // A failure both publishes FAILED for observers and hands the error to
                    // ApiErrorHandler.
                    avatarStatus.value = UpdateResult.FAILED
                    ApiErrorHandler.onError(activity, it)
                }))
    }

    fun updateAvatar(deviceId: String, deviceToken: String, imageFile: File) {
        disposables.add(repository.updateAvatar(deviceId, deviceToken, imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    avatarStatus.value = UpdateResult.UPDATED
                }, {
                    avatarStatus.value = UpdateResult.FAILED
                    ApiErrorHandler.onError(activity, it)
                }))
    }

    fun loadDeviceInfo(deviceCode: String) {
        disposables.add(repository.getDeviceInfo(deviceCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the first search result is published; an empty result list leaves
                    // deviceInfo unchanged.
                    it.result.firstOrNull()?.let { first -> deviceInfo.value = first }
                }, {
                    ApiErrorHandler.onError(activity, it)
                }))
    }

    override fun onCleared() {
        // clear cancels in-flight requests, so late results never touch the LiveData or the
        // activity.
        disposables.clear()
        super.onCleared()
    }
}
