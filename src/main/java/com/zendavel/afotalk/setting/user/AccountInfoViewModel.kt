/*
 * Exposes account details for a settings screen as read-only LiveData: three values are copied
 * synchronously from app preferences, and phone and email arrive later from the device repository.
 * The repository call runs on the IO scheduler and delivers on the main thread, so every LiveData
 * setter runs on the UI thread. Its subscription sits in a CompositeDisposable that is disposed
 * when the ViewModel is cleared.
 */
package com.zendavel.afotalk.setting.user

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.utils.AppPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AccountInfoViewModel(var activity: Activity, private val repository: DeviceRepository) : ViewModel() {
    private val disposables = CompositeDisposable()
    /**
     * Resolved on first use, which is the first loadAccountInfo call.
     */
    private val prefs: AppPreferences by lazy { AppPreferences.getOrCreate(activity.applicationContext) }

    private val displayName = MutableLiveData<String>()
    private val crashlyticsStatus = MutableLiveData<String>()
    private val ratingStatus = MutableLiveData<String>()
    private val phoneLiveData = MutableLiveData<String>()
    private val emailLiveData = MutableLiveData<String>()

    override fun onCleared() {
        super.onCleared()
        // dispose, unlike clear, leaves the container terminated, so any later add disposes the
        // new subscription at once and its result is never delivered.
        disposables.dispose()
    }

    fun getDisplayName(): LiveData<String> {
        return displayName
    }

    fun getCrashlyticsStatus(): LiveData<String> {
        return crashlyticsStatus
    }

    fun getRatingStatus(): LiveData<String> {
        return ratingStatus
    }

    fun getPhone(): LiveData<String> {
        return phoneLiveData
    }

    fun getEmail(): LiveData<String> {
        return emailLiveData
    }

    fun loadAccountInfo() {
        displayName.value = prefs.userAvatarGlobal
        crashlyticsStatus.value = prefs.userDisplayName
        ratingStatus.value = prefs.userDeviceCode
        disposables.add(repository.getAccountInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the first phone is published; a null or empty list leaves the previous
                    // value unchanged, while a null first entry publishes null.
                    if (!it.result.phones.isNullOrEmpty()) {
                        phoneLiveData.value = it.result.phones[0]?.number
                    }
                    if (!it.result.emails.isNullOrEmpty()) {
                        emailLiveData.value = it.result.emails[0]?.email
                    }
                }, {
                    // Failures change no LiveData and are only passed, with the activity, to
                    // ApiErrorHandler.
                    ApiErrorHandler.onError(activity, it)
                }))
    }
}
