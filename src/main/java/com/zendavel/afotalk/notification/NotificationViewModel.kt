/*
 * Keeps a list of device notifications in sync between the repository and the screen, and exposes
 * the list plus loading and empty flags as LiveData. A fetch or page request saves its results
 * through the repository and then calls reloadNotifications, which is the only method that
 * publishes the list and the empty flag. The id of the last message received is kept in
 * AppPreferences as a paging cursor that the following sync starts from. Every subscription goes
 * into one CompositeDisposable, which is disposed when the ViewModel is cleared.
 */
package com.zendavel.afotalk.notification

import timber.log.Timber
import android.app.Activity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.device.repository.NotificationInfo
import com.zendavel.afotalk.utils.AppPreferences
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NotificationViewModel(
    var activity: Activity,
    private val repository: DeviceRepository
) : AndroidViewModel(activity.application) {
    /**
     * Holds every subscription so onCleared can cancel them; once it is disposed, anything added
     * later is disposed at once and never runs.
     */
    private val disposables = CompositeDisposable()
    private val notificationList = MutableLiveData<List<NotificationInfo>>()
    private val loadingState = MutableLiveData<Boolean>()
    private val emptyState = MutableLiveData<Boolean>()
    private val adminInfo = MutableLiveData<AfotalkDeviceInfo>()
    /**
     * The preferences object is created on first use from the application context, not from the
     * Activity.
     */
    private val settingsLazy = lazy { AppPreferences.getOrCreate(activity.applicationContext) }
    private val settings: AppPreferences
        get() = settingsLazy.value

    /**
     * Saving happens first and reloading second, so the cursor is only updated after a successful
     * save. A failed save clears the loading flag without reporting an error, while a failed
     * request goes to ApiErrorHandler.
     */
    private fun fetchNotifications() {
        loadingState.value = true
        disposables.add(repository.getNotifications(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<NotificationInfo>> { dataList ->
                    disposables.add(repository.saveNotifications(dataList)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Action {
                                reloadNotifications()
                                if (dataList.isNotEmpty()) {
                                    settings.userNotificationMsgId = dataList.last().messageId
                                }
                            }, Consumer<Throwable> {
                                loadingState.value = false
                            })
                    )
                }, Consumer<Throwable> {
                    loadingState.value = false
                    ApiErrorHandler.onError(activity, it)
                }))
    }


    /**
     * Fetches one page after messageId, saves it, and keeps paging until a page is short. Example:
     * a full page of 30 ending at id X moves the cursor to X and calls this again with X; the next
     * page has 12 items, so the recursion stops and the list is reloaded.
     */
    fun loadNotificationsFrom(messageId: String) {
        loadingState.value = true
        disposables.add(repository.getNotifications(true, messageId = messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<NotificationInfo>> { dataList ->
                // Skip the message that is already stored locally
                val ctlDeviceNotifications = ArrayList<NotificationInfo>()
                // This filter runs before the cursor update below, so it drops the message
                // matching the previous page's last id, not this page's last id.
                dataList.forEach {
                    if (it.messageId != settings.userNotificationMsgId) {
                        ctlDeviceNotifications.add(it)
                    }
                }
                if (dataList.isNotEmpty()) {
                    settings.userNotificationMsgId = dataList.last().messageId
                }
                disposables.add(repository.saveNotifications(ctlDeviceNotifications)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action {
                        // A full page of 30 means more notifications may follow
                        if (dataList.size >= 30) {
                            loadNotificationsFrom(dataList.last().messageId)
                        } else {
                            reloadNotifications()
                        }
                    }, Consumer<Throwable> {
                        loadingState.value = false
                        Timber.w(it)
                    }))
            },
                Consumer<Throwable> {
                    loadingState.value = false
                    ApiErrorHandler.onError(activity, it)
                }))
    }

    /**
     * If the newest-notification call succeeds, the stored list is shown first and paging then
     * starts from the saved cursor. If it fails, paging runs only when a cursor exists; with an
     * empty cursor, a full fetch runs instead.
     */
    fun syncNewest() {
        disposables.add(
            repository.getNewestNotification().subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<NotificationInfo> {
                    reloadNotifications()
                    loadNotificationsFrom(settings.userNotificationMsgId)
                }, Consumer<Throwable> {
                    val lastMessageId = settings.userNotificationMsgId
                    if (lastMessageId.isNotEmpty()) {
                        loadNotificationsFrom(lastMessageId)
                    } else {
                        fetchNotifications()
                    }
                }))
    }

    /**
     * The list is reloaded only when refetch is true; failures are logged and nothing is shown to
     * the user.
     */
    fun updateNotificationStatus(read: Boolean, messageId: String, refetch: Boolean = false) {
        disposables.add(repository.updateNotification(read, messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                if (refetch) {
                    reloadNotifications()
                }
            }, Consumer<Throwable> {
                Timber.e(it)
            })
        )
    }


    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    /**
     * Only the last element passes refetch = true, so a batch asks for one reload instead of one
     * per item; an empty list sends no requests.
     */
    fun deleteNotifications(dataList: List<NotificationInfo>) {
        dataList.forEachIndexed { i, element ->
            deleteNotification(element.messageId, i == dataList.size - 1)
        }
    }

    fun deleteNotification(messageId: String, refetch: Boolean = false) {
        disposables.add(repository.deleteNotification(messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                if (refetch) reloadNotifications()
            }, Consumer<Throwable> {
                Timber.e(it)
            })
        )
    }

    /**
     * Every call returns the same LiveData instance, and its value arrives later; errors are only
     * logged, so observers may never receive a value.
     */
    fun getAfobotAdminInfo(deviceId: String): LiveData<AfotalkDeviceInfo> {
        disposables.add(repository.getAfobotAdminInfo(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<AfotalkDeviceInfo> {
                adminInfo.value = it
            }, Consumer<Throwable> {
                Timber.w(it)
            })
        )
        return adminInfo
    }

    val notificationsLiveData: LiveData<List<NotificationInfo>> get() = notificationList

    val loadingLiveData: LiveData<Boolean> get() = loadingState

    val emptyLiveData: LiveData<Boolean> get() = emptyState


    /**
     * Reads the stored notifications and publishes them. The empty flag is set before the list,
     * and loading is cleared last; on error, only the loading flag is cleared.
     */
    fun reloadNotifications() {
        disposables.add(repository.getNotifications(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<NotificationInfo>> { dataList ->
                emptyState.value = dataList.isEmpty()
                notificationList.value = dataList
                loadingState.value = false
            }, Consumer<Throwable> {
                loadingState.value = false
            }))
    }

    /**
     * Marks every item as read; as with deleteNotifications, only the final request triggers a
     * reload.
     */
    fun updateNotifications(dataList: List<NotificationInfo>) {
        dataList.forEachIndexed { i, element ->
            updateNotificationStatus(true, element.messageId, i == dataList.size - 1)
        }
    }
}
