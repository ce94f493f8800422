/*
 * Runs three DeviceRepository requests for binding a device: creating a code for a registration
 * id, searching a device by code, and uploading an avatar image. Each runs on an IO thread,
 * delivers on the main thread and writes into its own LiveData, so the screen observes
 * bindResponse, searchResponse or updateStatus instead of getting return values. All subscriptions
 * share one CompositeDisposable disposed when the ViewModel is cleared, and failures go to
 * ApiErrorHandler with the held activity.
 */
package com.zendavel.afotalk.login

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.DeviceBindResponse
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResponse
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.setting.user.UpdateResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class DeviceBindViewModel(
    var activity: Activity,
    private val repo: DeviceRepository
) : ViewModel() {

    private val disposables = CompositeDisposable()

    private val _bindResponse = MutableLiveData<DeviceBindResponse>()
    private val _searchResponse = MutableLiveData<SearchDeviceResponse>()
    private val _updateStatus = MutableLiveData<UpdateResult>()


    override fun onCleared() {
        super.onCleared()
        // dispose, unlike clear, also makes any later add dispose its subscription at once, which
        // fits the end of the ViewModel's life.
        disposables.dispose()
    }

    val bindResponse: LiveData<DeviceBindResponse> get() = _bindResponse

    val updateStatus: LiveData<UpdateResult> get() = _updateStatus

    /**
     * On failure _bindResponse keeps its last value, so observers see nothing new and only the
     * error handler reacts.
     */
    fun bindDevice(regId: String, displayName: String) {
        disposables.add(
            repo.createAfocode(regId, displayName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> _bindResponse.value = response },
                    { error ->  ApiErrorHandler.onError(activity, error) }
                )
        )
    }

    val searchResponse: LiveData<SearchDeviceResponse> get() = _searchResponse

    fun searchDevice(deviceCode: String) {
        disposables.add(
            repo.getDeviceInfo(deviceCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> _searchResponse.value = response },
                    { error -> ApiErrorHandler.onError(activity, error) }
                )
        )
    }


    fun updateAvatar(deviceId: String, deviceToken: String, imageFile: File) {
        disposables.add(
            repo.updateAvatar(deviceId, deviceToken, imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { _updateStatus.value = UpdateResult.UPDATED },
                    { error ->
                        _updateStatus.value = UpdateResult.FAILED
                        ApiErrorHandler.onError(activity, error)
                    }
                )
        )
    }
}
