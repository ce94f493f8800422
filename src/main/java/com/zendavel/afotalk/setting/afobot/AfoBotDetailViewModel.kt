/*
 * Loads one AfoBot's device details, admin member info and album quota into LiveData, and runs the
 * leave and unbind requests for it. Every request subscribes on the io scheduler and delivers on
 * the main thread, so LiveData writes happen on the main thread. Each subscription is added to one
 * CompositeDisposable, which onCleared disposes. The three loads in load run side by side, and
 * their LiveData values update in whatever order responses arrive. Leave, unbind and the local
 * member delete reached from the leave error dialog all report success by setting loading to true.
 */
package com.zendavel.afotalk.setting.afobot

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.AlbumQuota
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.dialog.MsgDialogFragment
import com.zendavel.afotalk.helpers.showMessageDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * activity is used for strings, error handling and dialogs, and the leave error path casts it to
 * AppCompatActivity, so it must be one there.
 */
class AfoBotDetailViewModel(
    var activity: Activity,
    private val repository: DeviceRepository
) : ViewModel() {
    /**
     * Holds every subscription started here, so that onCleared can cancel any request still in
     * flight.
     */
    private val disposables = CompositeDisposable()
    /**
     * These custom getters have no backing field and read the private MutableLiveData declared
     * below, so the order of declaration does not matter.
     */
    val deviceInfo: LiveData<AfobotDeviceInfo>
        get() = _deviceInfo
    val memberInfo: LiveData<AfotalkDeviceInfo>
        get() = _memberInfo
    val albumQuota: LiveData<AlbumQuota>
        get() = _albumQuota
    /**
     * Only ever set to true here, and only after a leave, unbind or local member delete succeeds.
     */
    val loading: LiveData<Boolean>
        get() = _loading
    private val _deviceInfo = MutableLiveData<AfobotDeviceInfo>()
    private val _memberInfo = MutableLiveData<AfotalkDeviceInfo>()
    private val _loading = MutableLiveData<Boolean>()
    private val _albumQuota = MutableLiveData<AlbumQuota>()

    /**
     * Calling this again starts three new subscriptions without cancelling the earlier ones.
     */
    fun load(deviceId: String) {
        loadDeviceInfo(deviceId)
        loadAdminInfo(deviceId)
        loadAlbumQuota(deviceId)
    }

    /**
     * Errors are only logged, so memberInfo keeps its previous value on failure.
     */
    private fun loadAdminInfo(afoBotDeviceId: String) {
        val m = repository.getAfobotAdminInfo(afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    _memberInfo.value = it
                },
                AfoBotAdminErrorLogger
            )
        disposables.add(m)
    }

    private fun loadDeviceInfo(afoBotDeviceId: String) {
        val m = repository.getAfobotDeviceInfo(afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _deviceInfo.value = it },
                AfoBotDeviceErrorLogger
            )
        disposables.add(m)
    }

    private fun loadAlbumQuota(afoBotDeviceId: String) {
        // Only the first result entry is used, and an empty list leaves albumQuota unchanged.
        val d = repository.getAlbumQuota(afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { responseAlbums ->
                    responseAlbums.result!!.let {
                        if (it.size > 0) {
                            val item = it[0]
                            // Null counts become 0, so used = null and quota = 5000 give
                            // AlbumQuota(0, 5000).
                            val used = item.used ?: 0L
                            val quota = item.quota ?: 0L
                            _albumQuota.value = AlbumQuota(used, quota)
                        }
                    }
                },
                {
                    ApiErrorHandler.onError(activity, it, true)
                }
            )
        disposables.add(d)
    }

    /**
     * afoBotName is used only to title the dialog for the deleted-AfoBot error.
     */
    fun leaveAfobot(
        afoBotName: String,
        afoBotDeviceId: String,
        afoBotDeviceToken: String,
        afoTalkDeviceId: String
    ) {
        val m = repository.leaveAfobot(
            afoBotDeviceId,
            afoBotDeviceToken,
            afoTalkDeviceId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    _loading.value = true
                },
                {
                    // The callback lets API error codes pick a dialog; ApiErrorHandler receives
                    // the throwable first.
                    ApiErrorHandler.onError(
                        activity,
                        it,
                        true,
                        LeaveAfobotErrorCallback(afoBotName, afoBotDeviceId)
                    )
                }
            )
        disposables.add(m)
    }

    /**
     * Receives an error code and message; as an inner class it reaches activity, repository,
     * _loading and disposables.
     */
    private inner class LeaveAfobotErrorCallback(
        private val afoBotName: String,
        private val afoBotDeviceId: String
    ) : Function2<Int, String, Unit> {
        override fun invoke(p1: Int, p2: String) {
            when (p1) {
                // For this code the dialog's button deletes the local members stored for the
                // device, then sets loading to true as a normal leave would.
                1020001 -> {
                    val builder = MsgDialogFragment.Builder()
                    builder.setTitle(
                        activity.getString(
                            R.string.dialog_msg_afobot_deleted,
                            afoBotName
                        )
                    )
                    builder.setPositiveButton(activity.getString(R.string.talksettings_close)) { _, _ ->
                        val d = repository.deleteLocalMembers(afoBotDeviceId)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    _loading.value = true
                                },
                                AfoBotLeaveErrorLogger
                            )
                        // Added like the other subscriptions so a pending local delete is
                        // cancelled in onCleared.
                        disposables.add(d)
                    }
                    val fm = (activity as AppCompatActivity).supportFragmentManager
                    builder.show(fm, "AlertDialog")
                }
                else -> {
                    // Any other code is shown as text, e.g. code 500 with "Server error" shows
                    // "(500) Server error".
                    val msg = "($p1) $p2"
                    showMessageDialog(
                        activity as AppCompatActivity,
                        msg
                    )
                }
            }
        }
    }

    /**
     * No error callback is passed, so failures go only through ApiErrorHandler's default handling
     * and trigger no local cleanup.
     */
    fun unbindAfobot(afoBotDeviceId: String, afoBotDeviceToken: String) {
        val m = repository.unbindAfobot(
            afoBotDeviceId,
            afoBotDeviceToken
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    _loading.value = true
                },
                {
                    ApiErrorHandler.onError(
                        activity,
                        it,
                        true
                    )
                }
            )
        disposables.add(m)
    }

    override fun onCleared() {
        super.onCleared()
        // After this, results still in flight no longer reach the LiveData fields.
        disposables.dispose()
    }

    /**
     * The three loggers behave the same, each writing the throwable to Timber at error level.
     */
    object AfoBotAdminErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            Timber.e(it)
        }
    }

    object AfoBotDeviceErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            Timber.e(it)
        }
    }

    object AfoBotLeaveErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            Timber.e(it)
        }
    }
}
