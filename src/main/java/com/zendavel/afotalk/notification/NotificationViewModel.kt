package com.zendavel.afotalk.notification

import android.app.Activity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.s
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.device.repository.NotificationInfo
import com.zendavel.afotalk.utils.AppPreferences
import e.c.c0.a
import e.c.c0.f_2

class NotificationViewModel(
    private val activity: Activity,
    private val repository: DeviceRepository
) : AndroidViewModel(activity.application) {
    private val disposables = e.c.a0.a()
    private val notificationList = s<List<NotificationInfo>>()
    private val loadingState = s<Boolean>()
    private val emptyState = s<Boolean>()
    private val adminInfo = s<AfotalkDeviceInfo>()
    private val settingsLazy = lazy { AppPreferences.getOrCreate(activity.applicationContext) }
    private val settings: AppPreferences
        get() = settingsLazy.value

    private fun fetchNotifications() {
        loadingState.n(true)
        disposables.b(repository.getNotifications(true)
                .k(e.c.i0.a.b())
                .g(e.c.z.b.a.a())
                .i(f_2<List<NotificationInfo>> { dataList ->
                    disposables.b(repository.saveNotifications(dataList)
                            .i(e.c.i0.a.b())
                            .f(e.c.z.b.a.a())
                            .g(a {
                                // The loading flag stays set until this reload finishes.
                                reloadNotifications()
                                if (dataList.isNotEmpty()) {
                                    // The cursor moves only after the save succeeds and only when
                                    // the page had entries.
                                    settings.userNotificationMsgId = dataList.last().messageId
                                }
                            }, f_2<Throwable> {
                                loadingState.n(false)
                            })
                    )
                }, f_2<Throwable> {
                    loadingState.n(false)
                    ApiErrorHandler.onError(activity, it)
                }))
    }


    fun loadNotificationsFrom(messageId: String) {
        loadingState.n(true)
        disposables.b(repository.getNotifications(true, messageId = messageId)
            .k(e.c.i0.a.b())
            .g(e.c.z.b.a.a())
            .i(f_2<List<NotificationInfo>> { dataList ->
                // Skip the message that is already stored locally
                val ctlDeviceNotifications = ArrayList<NotificationInfo>()
                dataList.forEach {
                    // The next page starts at the stored cursor, so its first entry is usually the
                    // one already saved and is dropped here.
                    if (it.messageId != settings.userNotificationMsgId) {
                        ctlDeviceNotifications.add(it)
                    }
                }
                // The filter above compares against the previous cursor, so it must run before the
                // cursor moves to this page's last id.
                settings.userNotificationMsgId = dataList.last().messageId
                repository.saveNotifications(ctlDeviceNotifications)
                    .i(e.c.i0.a.b())
                    .f(e.c.z.b.a.a())
                    .g(a {
                        // A full page of 30 means more notifications may follow
                        if (dataList.size >= 30) {
                            // The last id of this page becomes the next cursor, and paging repeats
                            // until a page has fewer than 30 entries.
                            loadNotificationsFrom(dataList.last().messageId)
                        } else {
                            // Only the final page reloads the list, and that reload is what clears
                            // the loading flag.
                            reloadNotifications()
                        }
                    }, f_2<Throwable> {
                        loadingState.n(false)
                        j.a.a.g(it)
                    })
            },
                f_2<Throwable> {
                    loadingState.n(false)
                    ApiErrorHandler.onError(activity, it)
                }))
    }

    fun syncNewest() {
        disposables.b(
            repository.getNewestNotification().k(e.c.z.b.a.a()).g(e.c.z.b.a.a())
                .i(f_2<NotificationInfo> {
                    reloadNotifications()
                    // Paging resumes from the stored cursor even after a successful sync, so
                    // notifications newer than the cursor are also pulled.
                    loadNotificationsFrom(settings.userNotificationMsgId)
                }, f_2<Throwable> {
                    val lastMessageId = settings.userNotificationMsgId
                    // With no stored cursor there is nothing to resume from, so a full fetch runs
                    // instead.
                    if (lastMessageId.isNotEmpty()) {
                        loadNotificationsFrom(lastMessageId)
                    } else {
                        fetchNotifications()
                    }
                }))
    }

    fun updateNotificationStatus(read: Boolean, messageId: String, refetch: Boolean = false) {
        disposables.b(repository.updateNotification(read, messageId)
            .i(e.c.i0.a.b())
            .f(e.c.z.b.a.a())
            .g(a {
                if (refetch) {
                    reloadNotifications()
                }
            }, f_2<Throwable> {
                j.a.a.d(it)
            })
        )
    }


    override fun onCleared() {
        super.onCleared()
        // Disposing here cancels pending requests, so no callback updates state after the model is
        // cleared.
        disposables.dispose()
    }

    fun deleteNotifications(dataList: List<NotificationInfo>) {
        // Only the last element passes refetch as true, so the list reloads once per batch instead
        // of once per item.
        dataList.forEachIndexed { i, element ->
            deleteNotification(element.messageId, i == dataList.size - 1)
        }
    }

    fun deleteNotification(messageId: String, refetch: Boolean = false) {
        disposables.b(repository.deleteNotification(messageId)
            .i(e.c.i0.a.b())
            .f(e.c.z.b.a.a())
            .g(a {
                if (refetch) reloadNotifications()
            }, f_2<Throwable> {
                j.a.a.d(it)
            })
        )
    }

    fun getAfobotAdminInfo(deviceId: String): LiveData<AfotalkDeviceInfo> {
        disposables.b(repository.getAfobotAdminInfo(deviceId)
            .k(e.c.i0.a.b())
            .g(e.c.z.b.a.a())
            .i(f_2<AfotalkDeviceInfo> {
                adminInfo.n(it)
            }, f_2<Throwable> {
                j.a.a.g(it)
            })
        )
        // The same holder is returned on every call, and its value arrives later, when the request
        // completes.
        return adminInfo
    }

    fun getNotificationsLiveData(): LiveData<List<NotificationInfo>> = notificationList

    fun getLoadingLiveData(): LiveData<Boolean> = loadingState

    fun getEmptyLiveData(): LiveData<Boolean> = emptyState


    fun reloadNotifications() {
        disposables.b(repository.getNotifications(false)
            .k(e.c.i0.a.b())
            .g(e.c.z.b.a.a())
            .i(f_2<List<NotificationInfo>> { dataList ->
                emptyState.n(dataList.isEmpty())
                notificationList.n(dataList)
                loadingState.n(false)
            }, f_2<Throwable> {
                loadingState.n(false)
            }))
    }

    fun updateNotifications(dataList: List<NotificationInfo>) {
        // Every item is marked read, and only the last call asks for a reload.
        dataList.forEachIndexed { i, element ->
            updateNotificationStatus(true, element.messageId, i == dataList.size - 1)
        }
    }
}
