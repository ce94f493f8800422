/*
 * Runs device-repository requests for scanning, pairing and transfer flows on an IO thread, then
 * reports outcomes on the main thread through LiveData holders that a screen observes. Each action
 * subscribes once, adds its Disposable to one shared CompositeDisposable, and writes either a
 * result holder or the shared status holder. onCleared disposes them all, so callbacks for
 * requests still in flight no longer run. Errors go to ApiErrorHandler, Timber or both, and the
 * held activity is used to show dialogs. Because every action writes the same status holder, a
 * later outcome replaces an earlier one for observers.
 */
package com.zendavel.afotalk.qrscanner

import timber.log.Timber
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.DictionaryObject
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.helpers.showMessageDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AfoBotViewModel(
    var activity: Activity,
    private val repo: DeviceRepository,
) : ViewModel() {
    /**
     * Outcomes written to status, grouped per action as a success or sent value and a fail value;
     * a successful search has no value here and is signalled through searchResult instead.
     */
    enum class AfoBotStatus {
        SEARCH_DEVICE,
        SEARCH_DEVICE_FAIL,

        ADD_MEMBER_SUCCESS,
        ADD_MEMBER_FAIL,

        JOIN_AFOBOT_SENDED,
        JOIN_AFOBOT_FAIL,

        CREATE_AFOBOT_SENDED,
        CREATE_AFOBOT_FAIL,

        TRANSFER_AFOBOT_SENDED,
        TRANSFER_AFOBOT_FAIL,

        RECOVERY_AFOBOT_SUCCESS,
        RECOVERY_AFOBOT_FAIL,

        AFOCODE_NOT_FOUND,

        DECRYPT_SUCCESS,
        DECRYPT_FAIL
    }

    /**
     * Owns every subscription started here and is disposed only in onCleared.
     */
    private val disposables = CompositeDisposable()

    private val adminInfo = MutableLiveData<AfotalkDeviceInfo>()
    private val afobotDeviceInfo = MutableLiveData<AfobotDeviceInfo>()

    private val searchResult = MutableLiveData<SearchDeviceResult>()

    /**
     * One holder shared by all actions, so observers only see the latest outcome.
     */
    private val status = MutableLiveData<AfoBotStatus>()

    private val dictionaryResult = MutableLiveData<DictionaryObject>()

    override fun onCleared() {
        super.onCleared()

        Timber.d("onCleared")

        disposables.dispose()
    }

    /**
     * These getters hand out the mutable holders themselves, so callers can also set values.
     */
    fun getAdminInfo(): MutableLiveData<AfotalkDeviceInfo> {
        return adminInfo
    }

    fun getAfobotDeviceInfo(): MutableLiveData<AfobotDeviceInfo> {
        return afobotDeviceInfo
    }

    fun getStatus(): MutableLiveData<AfoBotStatus> {
        return status
    }

    fun getSearchResult(): MutableLiveData<SearchDeviceResult> {
        return searchResult
    }

    fun getDictionaryResult(): MutableLiveData<DictionaryObject> {
        return dictionaryResult
    }

    /**
     * On success only status changes; on failure ApiErrorHandler is called with true after status
     * is set to ADD_MEMBER_FAIL.
     */
    fun addMember(afoBotDeviceId: String, afoBotDeviceToken: String, afoTalkDeviceId: String) {
        disposables.add(
            repo.addMemberToAfobot(afoBotDeviceId, afoBotDeviceToken, afoTalkDeviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        status.value = AfoBotStatus.ADD_MEMBER_SUCCESS
                    },
                    { err ->
                        status.value = AfoBotStatus.ADD_MEMBER_FAIL
                        ApiErrorHandler.onError(activity, err, true)
                    }
                )
        )
    }

    /**
     * Failures are only logged, so adminInfo keeps its previous value and status is not touched.
     */
    fun loadAfobotAdminInfo(deviceId: String) {
        disposables.add(
            repo.getAfobotAdminInfo(deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    adminInfo.value = result
                }, { error ->
                    Timber.w(error)
                })
        )
    }

    fun loadAfobotDeviceInfo(deviceId: String) {
        disposables.add(repo.getAfobotDeviceInfo(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                afobotDeviceInfo.value = result
            }, { error ->
                Timber.w(error)
            })
        )
    }

    fun fetchDictionary(itemId: String) {
        val d = repo.dictionary(itemId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // status is set before dictionaryResult, and setValue notifies active observers at
                // once, so a status observer reading dictionaryResult at DECRYPT_SUCCESS still
                // gets the previous object.
                status.value = AfoBotStatus.DECRYPT_SUCCESS
                dictionaryResult.value = it.result
            }, {
                Timber.e(it)
                status.value = AfoBotStatus.DECRYPT_FAIL
            })
        disposables.add(d)
    }

    fun searchDevice(deviceCode: String, curkey: String?) {
        // Set at once, before the request runs; after a non-empty result status stays
        // SEARCH_DEVICE and only searchResult changes.
        status.value = AfoBotStatus.SEARCH_DEVICE

        // Only the first entry of the result list is published: a list of two devices yields
        // element 0, an empty list yields AFOCODE_NOT_FOUND.
        val d: Disposable = repo.getDeviceInfo(deviceCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.result.isEmpty()) status.value =
                    AfoBotStatus.AFOCODE_NOT_FOUND else searchResult.value = result.result[0]
            }, { err ->
                status.value = AfoBotStatus.SEARCH_DEVICE_FAIL
                ApiErrorHandler.onError(activity, err)
            })
        disposables.add(d)
    }

    fun joinAfobot(afoBotDeviceId: String, afoTalkDeviceId: String, afoBotDeviceToken: String) {

        // Shared by both callbacks; it becomes true only when the success callback sees an admin
        // role, so a failure without a prior success reports JOIN_AFOBOT_FAIL.
        var isCreate = false
        val d: Disposable = repo.joinAfobot(afoBotDeviceId, afoTalkDeviceId, afoBotDeviceToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.result.role.equals("admin", ignoreCase = true)) {
                    // The role check ignores case, so "Admin" or "ADMIN" also leads here; any
                    // other role leads to JOIN_AFOBOT_SENDED.
                    status.value = AfoBotStatus.CREATE_AFOBOT_SENDED
                    isCreate = true
                } else {
                    status.value = AfoBotStatus.JOIN_AFOBOT_SENDED
                    isCreate = false
                }
            }, { err ->
                ApiErrorHandler.onError(activity, err, true) { _, _ ->
                    val msgId = R.string.scan_msg_setnew_failed

                    // The dialog needs activity to be an AppCompatActivity; any other Activity
                    // makes this cast throw.
                    showMessageDialog(
                        activity as AppCompatActivity,
                        activity.getString(msgId),
                    )
                }
                // Status is written after ApiErrorHandler has been handed the error.
                if (isCreate) {
                    status.value = AfoBotStatus.CREATE_AFOBOT_FAIL
                } else {
                    status.value = AfoBotStatus.JOIN_AFOBOT_FAIL
                }
            })
        disposables.add(d)
    }

    /**
     * Calls the same repository method as transferAfobot; only the status values differ, and
     * errors here are logged instead of shown in a dialog.
     */
    fun recoverAfobot(afoCode: String, curAfoBotDeviceId: String, curAfoBotDeviceToken: String) {
        val d = repo.transferAfobot(afoCode, curAfoBotDeviceId, curAfoBotDeviceToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                status.value = AfoBotStatus.RECOVERY_AFOBOT_SUCCESS
            }, {
                Timber.e(it)
                status.value = AfoBotStatus.RECOVERY_AFOBOT_FAIL
            })
        disposables.add(d)
    }

    fun transferAfobot(afoCode: String, curAfoBotDeviceId: String, curAfoBotDeviceToken: String) {
        val d: Disposable = repo.transferAfobot(afoCode, curAfoBotDeviceId, curAfoBotDeviceToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The only status written on success, whatever the response holds.
                status.value = AfoBotStatus.TRANSFER_AFOBOT_SENDED
            }, { err ->
                ApiErrorHandler.onError(activity, err, true) { _, _ ->
                    showMessageDialog(
                        activity as AppCompatActivity,
                        activity.getString(R.string.scan_msg_transfer_failed),
                    )
                }
                // Set after the error handler, matching the order used in joinAfobot.
                status.value = AfoBotStatus.TRANSFER_AFOBOT_FAIL
            })
        disposables.add(d)
    }

}
