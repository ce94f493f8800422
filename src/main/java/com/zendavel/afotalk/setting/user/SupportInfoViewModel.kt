/*
 * Loads support contacts in two stages: one request fetches the support entries, then each entry
 * starts its own device request whose result becomes a SupportInfo appended to a shared list.
 * After every device response, whether success or error, the whole list is republished through
 * supportInfosLiveData, so rows appear in response order rather than entry order. The loading flag
 * goes true once per load and false at the first device response, or at once when the support
 * request is empty or fails. Results are observed on the main thread, so every append happens
 * there.
 */
package com.zendavel.afotalk.setting.user

import timber.log.Timber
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

class SupportInfoViewModel(
    var activity: Activity,
    private val repo: DeviceRepository): ViewModel() {

    private val disposables = CompositeDisposable()
    /**
     * The same list object is published each time, so observers see one growing instance.
     */
    private val supportInfoList = arrayListOf<SupportInfo>()
    private val supportInfosLiveData = MutableLiveData<MutableList<SupportInfo>>()
    private val loadingLiveData = MutableLiveData<Boolean>()

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels requests that are still running, so their callbacks cannot touch the
        // activity after clearing.
        disposables.dispose()
    }

    fun loadDeviceInfo(deviceCode: String, desc: String){
        disposables.add(repo.getDeviceInfo(deviceCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    if (it.result.isNotEmpty()) {
                        val supportInfo = SupportInfo()
                        supportInfo.let { item ->
                            item.afocode = deviceCode
                            // Only the first result is used. A missing display name or device id
                            // throws here.
                            item.name = (it.result[0] as SearchDeviceResult?)?.info?.displayName!!
                            item.description = desc
                            item.deviceId = (it.result[0] as SearchDeviceResult?)?.deviceId!!
                            // A missing avatar becomes empty, which the adapter shows as the
                            // default icon.
                            item.avatarGm = (it.result[0] as SearchDeviceResult?)?.avatars?.global?.medium ?: ""
                        }
                        supportInfoList.add(supportInfo)
                    }
                    supportInfosLiveData.value = supportInfoList
                    loadingLiveData.value = false
                },
                { error ->
                    loadingLiveData.value = false
                    ApiErrorHandler.onError(activity, error)
                    // Republishing on error keeps entries already loaded by other requests on
                    // screen.
                    supportInfosLiveData.value = supportInfoList
                }
            ))
    }

    fun getSupportInfosLiveData(): LiveData<MutableList<SupportInfo>> = supportInfosLiveData

    fun getLoadingState(): LiveData<Boolean> = loadingLiveData

    /**
     * Loading is set true once here. Each device request below sets it false when it finishes,
     * and an empty support list sets it false directly.
     */
    fun loadSupportInfos(){
        // Clearing first stops a reload from duplicating entries from the previous run.
        supportInfoList.clear()
        loadingLiveData.value = true
        disposables.add(repo.getSupportInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                list ->
                if (list.isEmpty()) {
                    // With no entries no device request will run, so nothing else would clear the
                    // flag.
                    loadingLiveData.value = false
                }
                for (entry in list) {
                    // Both fields are forced non-null, so a null in either one throws here.
                    loadDeviceInfo(entry.afocode!!, entry.description!!)
                }
            },
            { error ->
                Timber.e(error)
                loadingLiveData.value = false
            }
        ))
    }

    data class SupportInfo(
        var afocode: String = "",
        var name: String = "Customer Service Agent",
        var description: String = "",
        var deviceId: String = "",
        var avatarGm: String = ""
    )

}
