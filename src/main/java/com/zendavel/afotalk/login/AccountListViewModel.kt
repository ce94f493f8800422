/*
 * Loads the stored AfoTalk accounts from DeviceRepository on an IO thread and publishes them
 * through afoTalkAccounts on the main thread. Errors go to ApiErrorHandler with the held activity,
 * and subscriptions are dropped when the ViewModel is cleared.
 */
package com.zendavel.afotalk.login

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.device.repository.DeviceRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AccountListViewModel(
    var activity: Activity,
    private val repo: DeviceRepository
) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val _accountList = MutableLiveData<List<AfotalkDeviceInfo>>()
    val afoTalkAccounts: LiveData<List<AfotalkDeviceInfo>> get() = _accountList

    /**
     * Each call adds a new subscription; on error the previously published list stays as it was.
     */
    fun loadAccounts() {
        disposables.add(
            repo
                .getAfoTalkAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { list -> _accountList.value = list },
                    { error -> ApiErrorHandler.onError(activity, error) }
                )
        )
    }

    override fun onCleared() {
        // clear disposes pending loads but leaves the container usable.
        disposables.clear()
        super.onCleared()
    }
}
