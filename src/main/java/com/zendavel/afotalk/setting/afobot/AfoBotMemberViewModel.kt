/*
 * Manages the members of one AfoBot: loading the list, handing admin to a member, and removing
 * chosen members. Each removal has two steps: a remote delete (first flag true, with the token),
 * then, on success, a local delete (flag false, empty token) followed by a list reload.
 * pendingCount counts removals not yet finished, and whichever final callback brings it to zero
 * sets loading false and completed true. Error callbacks from ApiErrorHandler pick a dialog by
 * error code, and for "already deleted" codes they still run the local delete.
 */
package com.zendavel.afotalk.setting.afobot

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.helpers.showMessageDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber

/**
 * Holds one AfoBot's member list plus loading and completion flags. All LiveData writes run on the
 * main thread through observeOn. Error dialogs show on activity, which the hosting screen sets
 * again each time it is made.
 */
class AfoBotMemberViewModel(
    var activity: Activity,
    private val repository: DeviceRepository
) : ViewModel() {
    /**
     * Every subscription goes here so that onCleared can cancel it.
     */
    private val disposables = CompositeDisposable()
    val members: LiveData<List<AfotalkDeviceInfo>>
        get() = _members
    private val _members = MutableLiveData<List<AfotalkDeviceInfo>>()

    /**
     * Exposed as MutableLiveData, so code outside can also write it.
     */
    val completed: MutableLiveData<Boolean>
        get() = _completed
    // Number of member removals that have not finished yet
    private val pendingCount = AtomicInteger(0)
    private val _loading = MutableLiveData<Boolean>()
    val loading: MutableLiveData<Boolean>
        get() = _loading
    private val _completed = MutableLiveData<Boolean>()

    /**
     * loading turns true at once; on success loading turns false before completed turns true, and
     * failures go to ChangeAdminErrorHandler.
     */
    fun changeAdmin(
        afoBotDeviceId: String,
        afoBotDeviceToken: String,
        afoBotMemberInfo: AfotalkDeviceInfo
    ) {
        _loading.value = true
        val disposable = repository.changeAdmin(
            afoBotDeviceId,
            afoBotDeviceToken,
            afoBotMemberInfo.deviceId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    _loading.value = false
                    _completed.value = true
                },
                ChangeAdminErrorHandler(afoBotMemberInfo, afoBotDeviceId)
            )
        disposables.add(disposable)
    }

    /**
     * Errors are only logged, so members keeps its last list.
     */
    fun loadMembers(afoBotDeviceId: String) {
        val disposable = repository.getAfobotMembers(false, afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { afotalkDeviceInfo -> _members.value = afotalkDeviceInfo },
                AfoBotMemberErrorLogger
            )
        disposables.add(disposable)
    }

    /**
     * The count is set before any request starts. With an empty list no request runs, so nothing
     * resets loading or sets completed.
     */
    fun deleteMembers(
        afoBotDeviceId: String,
        afoBotDeviceToken: String,
        memberInfo: List<AfobotRemoveMemberAdapter.MemberInfo>
    ) {
        _loading.value = true
        pendingCount.set(memberInfo.size)
        for (member in memberInfo) {
            removeMemberFromAfobot(afoBotDeviceId, afoBotDeviceToken, member)
        }
    }

    /**
     * The remote step does not touch pendingCount itself: success hands off to the local delete,
     * and failure goes to DeleteMemberErrorHandler, and each of those decrements the count.
     */
    private fun removeMemberFromAfobot(
        afoBotDeviceId: String,
        afoBotDeviceToken: String,
        memberInfo: AfobotRemoveMemberAdapter.MemberInfo
    ) {
        val disposable = repository.deleteMember(
            true,
            afoBotDeviceId,
            afoBotDeviceToken,
            memberInfo.deviceId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    deleteMember(afoBotDeviceId, memberInfo.deviceId)
                },
                DeleteMemberErrorHandler(memberInfo, afoBotDeviceId)
            )
        disposables.add(disposable)
    }

    /**
     * Success and failure both decrement, so every local delete closes one removal. For example,
     * with 3 members the third finished local delete takes the count from 1 to 0 and sets loading
     * false and completed true.
     */
    private fun deleteMember(afoBotDeviceId: String, memberDeviceId: String) {
        val disposable = repository.deleteMember(
            false,
            afoBotDeviceId,
            "",
            memberDeviceId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Reloading after each delete refreshes the list once per removed member.
                    loadMembers(afoBotDeviceId)
                    if (pendingCount.decrementAndGet() == 0) {
                        _loading.value = false
                        _completed.value = true
                    }
                },
                {
                    // A failed local delete is logged at debug level but still counted, so the
                    // batch can finish.
                    Timber.d(it)
                    if (pendingCount.decrementAndGet() == 0) {
                        _loading.value = false
                        _completed.value = true
                    }
                }
            )
        disposables.add(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    /**
     * Resets loading and completed before ApiErrorHandler runs, so observers see the failure
     * whatever the handler does.
     */
    private inner class ChangeAdminErrorHandler(
        private val memberInfo: AfotalkDeviceInfo,
        val afoBotDeviceId: String
    ) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            _loading.value = false
            _completed.value = false
            ApiErrorHandler.onError(
                activity,
                it,
                true,
                ChangeAdminErrorCallback()
            )
        }

        inner class ChangeAdminErrorCallback : Function2<Int, String, Unit> {
            override fun invoke(p1: Int, p2: String) {
                when (p1) {
                    // For this code it shows the deleted-AfoBot message with the member's display
                    // name, then runs the local delete for that member.
                    1020001 -> {
                        val msg = activity.getString(
                            R.string.dialog_msg_afobot_deleted,
                            memberInfo.displayName
                        )
                        showMessageDialog(
                            activity as AppCompatActivity,
                            msg
                        )
                        //Maybe afobot deleted, keep deleting
                        deleteMember(afoBotDeviceId, memberInfo.deviceId)
                    }
                    else -> {
                        // Other codes are shown as "(code) message", e.g. "(500) Server error".
                        val msg = "($p1) $p2"
                        showMessageDialog(
                            activity as AppCompatActivity,
                            msg
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles a failed remote delete for one member from a deleteMembers batch.
     */
    private inner class DeleteMemberErrorHandler(
        private val memberInfo: AfobotRemoveMemberAdapter.MemberInfo,
        val afoBotDeviceId: String
    ) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // Set to false first; if this failure was the last pending removal, the lines below
            // overwrite it with true.
            _completed.value = false
            ApiErrorHandler.onError(
                activity,
                it,
                true,
                DeleteMemberErrorCallback()
            )
            // The removal counts as finished even though it failed, so one bad member does not
            // keep loading true.
            if (pendingCount.decrementAndGet() == 0) {
                _loading.value = false
                _completed.value = true
            }
        }

        inner class DeleteMemberErrorCallback : Function2<Int, String, Unit> {
            override fun invoke(p1: Int, p2: String) {
                when (p1) {
                    // For this code it shows the user-deleted message and still removes the member
                    // locally. The increment counts that extra local delete, whose callbacks will
                    // decrement it again.
                    1210002 -> {
                        val msg = activity.getString(
                            R.string.user_has_been_deleted,
                            memberInfo.displayName
                        )
                        showMessageDialog(
                            activity as AppCompatActivity,
                            msg
                        )
                        //Maybe user deleted, keep deleting
                        pendingCount.incrementAndGet()
                        deleteMember(afoBotDeviceId, memberInfo.deviceId)
                    }
                    else -> {
                        val msg = "($p1) $p2"
                        showMessageDialog(
                            activity as AppCompatActivity,
                            msg
                        )
                    }

                }
            }
        }
    }

    /**
     * Logs list-load errors to Timber at error level; nothing else reacts to them.
     */
    object AfoBotMemberErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            Timber.e(it)
        }
    }
}
