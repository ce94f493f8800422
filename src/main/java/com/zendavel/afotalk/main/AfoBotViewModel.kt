/*
 * Drives the AfoBot screens by running DeviceRepository RxJava calls on the io scheduler,
 * observing them on the main thread and exposing the results through LiveData fields. The main
 * chain starts in select, which fetches the linked AfoBots remotely and prunes local state in
 * syncAfoBots. The list is then saved, and loadAfoTalkLinkedAfoBots reads it back, posts it and
 * calls refreshMembers for each AfoBot. refreshMembers fetches the members, deletes those that
 * have vanished, saves the rest and hands off to loadMembers, which fills membersCache and posts
 * it. The notification methods page notifications into the database and keep the last saved id in
 * AppPreferences, while the accept and reject methods answer requests and delete the handled
 * notification.
 */
package com.zendavel.afotalk.main

import timber.log.Timber
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendavel.afotalk.R
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.AvatarService
import com.zendavel.afotalk.data.source.remote.errorhandle.ApiErrorHandler
import com.zendavel.afotalk.data.source.remote.models.DeviceInfo
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoReqBody
import com.zendavel.afotalk.device.repository.DeviceRepository
import com.zendavel.afotalk.device.repository.NotificationInfo
import com.zendavel.afotalk.helpers.showMessageDialog
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.ImageCacheCleaner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

/**
 * activity supplies the context for preferences, strings, error handling, dialogs and broadcasts;
 * every dialog path casts it to AppCompatActivity, so those paths need that subclass.
 */
class AfoBotViewModel (
    var activity: Activity,
    private val repo: DeviceRepository
) : ViewModel() {

    /**
     * Collects subscriptions so onCleared can dispose them; only chains passed to add are covered.
     */
    private val disposables = CompositeDisposable()

    private val afoBotDevicesData = MutableLiveData<List<AfobotDeviceInfo>>()
    val afoBotDevices: LiveData<List<AfobotDeviceInfo>> get() = afoBotDevicesData

    /**
     * Maps an AfoBot device id to its member list. loadMembers posts this same map object to
     * membersByDeviceData, so from then on clearing or removing entries here also changes that
     * LiveData value without a new post.
     */
    private val membersCacheLazy = lazy { hashMapOf<String, List<AfotalkDeviceInfo>>() }
    private val membersCache get() = membersCacheLazy.value

    private val membersByDeviceData = MutableLiveData<HashMap<String, List<AfotalkDeviceInfo>>>()
    val membersByDevice: LiveData<HashMap<String, List<AfotalkDeviceInfo>>> get() = membersByDeviceData

    /**
     * Built on first use from activity's application context, so reassigning activity afterwards
     * does not change it.
     */
    private val prefsLazy = lazy { AppPreferences.getOrCreate(activity.applicationContext) }
    private val prefs get() = prefsLazy.value

    private val unreadCountData = MutableLiveData<Long>()
    val unreadCount: LiveData<Long> get() = unreadCountData

    /**
     * Unread notification counts keyed by AfoBot device id, for the AfoBot list.
     */
    private val unreadCountsData = MutableLiveData<HashMap<String, Long>>()
    val unreadLiveData: LiveData<HashMap<String, Long>> get() = unreadCountsData

    private val adminInfoData = MutableLiveData<AfotalkDeviceInfo>()
    val adminInfo: LiveData<AfotalkDeviceInfo> get() = adminInfoData

    private val membersData = MutableLiveData<List<AfotalkDeviceInfo>>()
    val members: LiveData<List<AfotalkDeviceInfo>> get() = membersData

    /**
     * Full load used when no notification id is stored yet. A non-empty response is saved, and the
     * messageId of its last entry becomes userNotificationMsgId, the starting point for later
     * fetchNotifications calls. An empty response saves nothing and leaves the stored id as it
     * was.
     */
    private fun loadNotifications() {
        val d = repo.getNotifications(true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                    response ->
                if (response.isNotEmpty()) {
                    disposables.add(repo.saveNotifications(response)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe (
                            {
                                prefs.userNotificationMsgId = response.last().messageId
                            }, { e ->
                                Timber.e(e)
                            }))
                }
            }) {
                e -> ApiErrorHandler.onError(activity, e)
            }
        disposables.add(d)
    }

    /**
     * Incremental load of notifications after notificationId. An entry whose messageId equals
     * userNotificationMsgId is dropped before saving.
     */
    private fun fetchNotifications(notificationId: String) {
        // Entries are filtered against the stored id rather than against notificationId, so the
        // entry saved last time is not saved twice when the server returns it again.
        val d = repo.getNotifications(true, notificationId, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                    response ->
                val filteredListMessageInfo = arrayListOf<NotificationInfo>()
                // Remove duplicate messages
                for (notificationInfo in response) {
                    if (notificationInfo.messageId != prefs.userNotificationMsgId)
                        filteredListMessageInfo.add(notificationInfo)
                }
                // Save new notifications
                repo.saveNotifications(filteredListMessageInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({
                        // A response of 30 or more entries starts another fetch after its last
                        // messageId. The count is taken from the unfiltered response. The stored
                        // id is set just below, before the new request's results can arrive on the
                        // main thread, so that call filters against the same last id. Example: 30
                        // entries ending in id X fetch again after X and store X, while 12 entries
                        // store their last id and stop.
                        if (response.size >= 30)
                            fetchNotifications(response.last().messageId)

                        // An empty response leaves the stored id unchanged.
                        response.lastOrNull()?.let { prefs.userNotificationMsgId = it.messageId }
                    }, { e ->
                        Timber.e(e)
                    })
            }) {
                    e -> ApiErrorHandler.onError(activity, e)
            }
        disposables.add(d)
    }

    /**
     * Answers an admin transfer request and, on success, deletes the notification identified by
     * messageId; afoBotDisplayName is only used in the deleted-AfoBot message.
     */
    fun acceptAdminTransfer(messageId: String, afoBotDeviceId: String, afoBotDeviceToken: String,
                            afoBotDisplayName: String, afotalkDeviceId: String) {
        val d = repo.acceptAdminTransfer(afoBotDeviceId, afoBotDeviceToken, afotalkDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                deleteNotification(messageId)
            }) { e ->
                ApiErrorHandler.onError(activity, e) { code, msg ->
                    when (code) {
                        // AfoBot was deleted
                        1020001 -> {
                            // For the deleted-AfoBot and expired codes the request can no longer
                            // be answered, so the notification is deleted right after the dialog
                            // is shown. Any other code only shows the code and message and keeps
                            // the notification.
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.dialog_msg_afobot_deleted, afoBotDisplayName))
                            deleteNotification(messageId)
                        }
                        // Request expired
                        1210008, 1210012 -> {
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.notification_msg_request_expired))
                            deleteNotification(messageId)
                        }
                        else -> showMessageDialog(activity as AppCompatActivity, "($code) $msg")
                    }
                }
            }
        disposables.add(d)
    }

    /**
     * Follows the same flow as acceptAdminTransfer, but the deleted and expired dialogs also
     * receive onConfirm, a listener that deletes the notification when the dialog button is
     * clicked.
     */
    fun rejectAdminTransfer(messageId: String, afoBotDeviceId: String, afoBotDeviceToken: String,
                            afoBotDisplayName: String, afotalkDeviceId: String) {
        val d = repo.rejectAdminTransfer(afoBotDeviceId, afoBotDeviceToken, afotalkDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deleteNotification(messageId) }) { e ->
                ApiErrorHandler.onError(activity, e) { code, msg ->
                    val onConfirm = DialogInterface.OnClickListener { _, _ -> deleteNotification(messageId) }
                    when (code) {
                        // AfoBot was deleted
                        1020001 -> {
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.dialog_msg_afobot_deleted, afoBotDisplayName), onConfirm)
                            deleteNotification(messageId)
                        }
                        // Request expired
                        1210008, 1210012 -> {
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.notification_msg_request_expired), onConfirm)
                            deleteNotification(messageId)
                        }
                        else -> showMessageDialog(activity as AppCompatActivity, "($code) $msg")
                    }
                }
            }
        disposables.add(d)
    }

    /**
     * On success, refreshMembers reloads this AfoBot's members so the accepted member shows up,
     * and then the notification is deleted. Join requests treat a different set of codes as
     * expired than the admin transfer methods do.
     */
    fun acceptJoinAfobot(messageId: String, afobotDeviceId: String, afobotDeviceToken: String,
                         afotalkDeviceId: String) {
        val d = repo.acceptJoinAfobot(afobotDeviceId, afobotDeviceToken, afotalkDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                refreshMembers(afobotDeviceId)
                deleteNotification(messageId)
            }) { e ->
                ApiErrorHandler.onError(activity, e) { code, msg ->
                    when (code) {
                        // Request expired
                        1210005, 1210010, 1210012 -> {
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.notification_msg_request_expired))
                            deleteNotification(messageId)
                        }
                        else -> showMessageDialog(activity as AppCompatActivity, "($code) $msg")
                    }
                }
            }

        disposables.add(d)
    }

    /**
     * Reject counterpart of acceptJoinAfobot; on success only the notification is deleted, and
     * members are not refreshed.
     */
    fun rejectJoinAfobot(messageId: String,afoBotDeviceId: String, afoBotDeviceToken: String,
                         afoTalkDeviceId: String) {
        val d = repo.rejectJoinAfobot(afoBotDeviceId, afoBotDeviceToken, afoTalkDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ deleteNotification(messageId) }) { e ->
                ApiErrorHandler.onError(activity, e) { code, msg ->
                    when (code) {
                        // Request expired
                        1210005, 1210010, 1210012 -> {
                            showMessageDialog(activity as AppCompatActivity,
                                activity.getString(R.string.notification_msg_request_expired))
                            deleteNotification(messageId)
                        }
                        else -> showMessageDialog(activity as AppCompatActivity, "($code) $msg")
                    }
                }
        }
        disposables.add(d)
    }

    /**
     * Reconciles local state with the remote list before saving it. A non-empty list removes each
     * currently posted AfoBot that is absent from it. An empty list clears the member caches and
     * the posted AfoBot list in place. Either way the list is then saved, and
     * loadAfoTalkLinkedAfoBots reads it back and posts it.
     */
    private fun syncAfoBots(afoBots: List<AfobotDeviceInfo>) {
        Timber.d("Sync AfoBot")

        if (afoBots.isNotEmpty()) {
            // Delete AfoBot that no longer exists
            afoBotDevicesData.value?.forEach { info ->
                if (!afoBots.any { it.deviceId == info.deviceId }) {
                    removeAfoBot(info.deviceId)
                }
            }
        } else {
            membersCache.clear()
            // Once loadMembers has run, this is the same map as membersCache.
            membersByDeviceData.value?.clear()
            if (afoBotDevicesData.value != null)
                (afoBotDevicesData.value as ArrayList<AfobotDeviceInfo>).clear()
        }

        // A size mismatch means membersByDevice still holds ids of AfoBots that are no longer
        // posted. Those keys are collected first and removed afterwards, because removeAfoBot
        // removes from the very map being iterated. Example: cached members for A, B and C with
        // only A and B posted give one removal, C.
        if (membersByDeviceData.value?.size != afoBotDevicesData.value?.size) {
            val members = arrayListOf<String>()
            membersByDeviceData.value?.entries?.forEach { entry ->
                if (!afoBotDevicesData.value!!.any { it.deviceId == entry.key })
                    members.add(entry.key)
            }

            for (member in members) {
                removeAfoBot(member)
            }
        }

        // Update database
        val d = repo.addAfotalkLinkedAfobots(afoBots)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadAfoTalkLinkedAfoBots()
            }) { e ->
                Timber.e(e)
            }

        disposables.add(d)
    }

    private fun updateMemberEtagsOf(members: List<AfotalkDeviceInfo>) {
        // Only members with an avatar URL are checked, and each getEtag call sends the stored
        // avatarEtag along with the URL.
        val allMembersWithEtag = members.filter { it.avatarGlobal != "" }
        for (member in allMembersWithEtag) {
            AvatarService.get().getEtag(member.avatarGlobal, member.avatarEtag,
                object : AvatarService.Callback<JSONObject> {
                    override fun onError(caught: Throwable) {}

                    override fun onResult(result: JSONObject) {
                        try {
                            // Any code other than 304 is taken as a changed avatar. The new ETag
                            // is stored on the in-memory object, the cached image for that URL is
                            // removed so it is loaded again, and the ETag is written to the
                            // database. A 304 changes nothing. onError and a JSONException, such
                            // as a missing ETag, leave the member as it was.
                            if (result.getInt("code") != 304) {
                                val etag = result.getString("ETag")
                                member.avatarEtag = etag
                                ImageCacheCleaner.removeCached(member.avatarGlobal)

                                // Update DB
                                val d = repo.updateMemberEtag(member.deviceId, etag)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        Timber.d("${member.displayName} Etag Updated")
                                    }, { e ->
                                        Timber.e(e)
                                    })
                                disposables.add(d)
                            }
                        } catch (e: JSONException) {
                            Timber.e(Log.getStackTraceString(e))
                        }
                    }
                })
        }
    }

    /**
     * Same as updateMemberEtagsOf, but for AfoBot devices, and the ETag is written through
     * updateDeviceInfoEtag.
     */
    private fun updateAfoBotEtagsOf(members: List<AfobotDeviceInfo>) {
        val allMembersWithEtag = members.filter { it.avatarGlobal != "" }
        for (member in allMembersWithEtag) {
            AvatarService.get().getEtag(member.avatarGlobal, member.avatarEtag,
                object : AvatarService.Callback<JSONObject> {
                    override fun onError(caught: Throwable) {}

                    override fun onResult(result: JSONObject) {
                        try {
                            if (result.getInt("code") != 304) {
                                val etag = result.getString("ETag")
                                member.avatarEtag = etag
                                ImageCacheCleaner.removeCached(member.avatarGlobal)

                                // Update DB
                                val d = repo.updateDeviceInfoEtag(member.deviceId, etag)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        Timber.d("${member.displayName} Etag Updated")
                                    }, { e ->
                                        Timber.e(e)
                                    })
                                disposables.add(d)
                            }
                        } catch (e: JSONException) {
                            Timber.e(Log.getStackTraceString(e))
                        }
                    }
                })
        }
    }

    /**
     * Compares the cached member list for this AfoBot with the fresh one and deletes each cached
     * member whose deviceId is missing from it. With no cache entry yet, as before the first
     * loadMembers, nothing is deleted.
     */
    private fun syncMembers(afoBotDeviceId: String, members: List<AfotalkDeviceInfo>) {
        membersCache[afoBotDeviceId]?.forEach { info ->
            if (!members.any { it.deviceId == info.deviceId }) {
                repo.deleteLinkedDeviceOrLocal(false, afoBotDeviceId, "",info.deviceId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Timber.i("Remove AfoBot Member " + info.displayName)
                    }, { e ->
                        Timber.e(e)
                    })
            }
        }
    }

    /**
     * Marks each AFOBOT-type entry of dataList online when its network resources include one of
     * type tunnel; the filtered entries are the same objects as in dataList, so dataList is
     * updated in place. count tracks finished lookups, and once it equals the number of AFOBOT
     * entries, those entries are saved and the whole dataList is cached and posted to members.
     * Example: three AFOBOT entries are posted after the third response. With no AFOBOT entries no
     * lookup runs and nothing is posted.
     */
    fun checkTunnelStatus(afoBotDeviceId: String, dataList: List<AfotalkDeviceInfo>) {
        var count = 0

        val afoBots = dataList.filter { it.deviceType == "AFOBOT" }
        afoBots.forEach { info ->

            repo.getDeviceNetwork(info.deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val tunnel =
                        response.result?.resources?.firstOrNull { it?.type == "tunnel"}
                    info.isOnline = tunnel != null

                    dataList.firstOrNull { it.deviceId == info.deviceId }?.isOnline = info.isOnline

                    // Each callback is observed on the main thread, so the increments of count do
                    // not overlap.
                    count++
                    if (count == afoBots.size) {
                        // Save Afobot info
                        repo.saveMembers(afoBots)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                membersCache[afoBotDeviceId] = dataList
                                membersData.postValue(dataList)
                            }, { e ->
                                Timber.e(e)
                            })
                    }
                }) { e ->
                    Timber.e(e)
                }
        }
    }

    /**
     * Reads the count for one AfoBot into unreadCount, setting it directly on the main thread.
     */
    fun loadUnreadCount(afoBotDeviceId: String) {
        val d = repo.getUnreadNotificationCount(afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                unreadCountData.value = it
            }, { e ->
                Timber.e(e)
            })

        disposables.add(d)
    }

    /**
     * Reads each AfoBot's unread count from the database. The map is posted again as each count
     * arrives, so the list fills in as the reads finish.
     */
    fun loadUnreadCounts(afoBots: List<AfobotDeviceInfo>) {
        // One map per call, shared by all callbacks. Each result adds its entry and sets the same
        // map object again, so observers see it grow. Example: three AfoBots give three updates,
        // the last holding three entries; a failed read leaves its id out.
        val counts = hashMapOf<String, Long>()
        for (afoBot in afoBots) {
            val d = repo.getUnreadNotificationCount(afoBot.deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({
                    counts[afoBot.deviceId] = it
                    unreadCountsData.value = counts
                }, { e ->
                    Timber.e(e)
                })
            disposables.add(d)
        }
    }

    /**
     * Drops the cached members at once, then deletes the AfoBot and its members from the database
     * and reloads the AfoBot list, which posts afoBotDevices again.
     */
    fun removeAfoBot(afoBotDeviceId: String) {
        membersCache.remove(afoBotDeviceId)
        membersByDeviceData.value?.remove(afoBotDeviceId)

        val d = repo.deleteAfobotAndMembers(afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Remove AfoBot " + afoBotDeviceId)
                loadAfoTalkLinkedAfoBots()
            }, { e ->
                Timber.e(e)
            })
        disposables.add(d)
    }

    /**
     * Checks the avatar ETags, posts the list and refreshes the members of each AfoBot, so one
     * call starts one member request per AfoBot.
     */
    fun loadAfoTalkLinkedAfoBots() {
        val d = repo.getAfotalkLinkedAfobots(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ afoBots ->
                updateAfoBotEtagsOf(afoBots)

                afoBotDevicesData.postValue(afoBots)

                for (afoBot in afoBots) {
                    refreshMembers(afoBot.deviceId)
                }
            }, { e ->
                Timber.w(e)
            })

        disposables.add(d)
    }

    /**
     * Fetches the members and removes vanished ones through syncMembers while membersCache still
     * holds the old list, then saves the new list and only afterwards calls loadMembers, which
     * replaces the cache. If loadMembers ran before syncMembers, the comparison would be against
     * the new list and nothing would be deleted.
     */
    fun refreshMembers(afoBotDeviceId: String) {
        val d = repo.getAfobotMembers(true, afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ members ->
                syncMembers(afoBotDeviceId, members)
                repo.saveMembers(members)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({
                        loadMembers(afoBotDeviceId)
                    }, { e ->
                        Timber.e(e)
                    })
               }) { e ->
                ApiErrorHandler.onError(activity, e)
            }

        disposables.add(d)
    }

    /**
     * Entry point of the AfoBot refresh chain for the given AfoTalk device; syncAfoBots carries it
     * on.
     */
    fun select(afoTalkDeviceId: String) {
        Timber.d("Refresh Linked AfoBot")

        val d = repo.getAfotalkLinkedAfobots(true, afoTalkDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ afoBots ->
                syncAfoBots(afoBots)
            }) { e ->
                ApiErrorHandler.onError(activity, e)
            }
        disposables.add(d)
    }

    /**
     * After the local delete, a broadcast limited by setPackage to this app's package announces
     * the change.
     */
    fun deleteNotification(messageId: String) {
        val d = repo.deleteNotification(messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                val intent = Intent("com.zendavel.afotalk.BROADCAST_UPDATE_NOTIFICATION")
                intent.setPackage(activity.packageName)
                activity.sendBroadcast(intent)
            }, { e ->
                ApiErrorHandler.onError(activity, e)
            })
        disposables.add(d)
    }

    /**
     * Failures are only logged, so adminInfo keeps its previous value.
     */
    fun loadAdminInfo(deviceId: String) {
        val d = repo.getAfobotAdminInfo(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adminInfoData.value = it }) { e ->
                Timber.w(e)
            }
        disposables.add(d)
    }

    /**
     * The result is ignored here; only failures reach the user, through ApiErrorHandler.
     */
    fun fetchDeviceInfo(deviceId: String) {
        val d = repo.getDeviceInfoById(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                // Nothing
            }) { e ->
                ApiErrorHandler.onError(activity, e)
            }
        disposables.add(d)
    }

    /**
     * The newest-notification result is not used, and the stored userNotificationMsgId decides the
     * next step either way. On success it is passed to fetchNotifications as is. On failure, an
     * empty stored id switches to the full loadNotifications instead.
     */
    fun loadNewestNotification() {
        // Load notification
        val d = repo.getNewestNotification()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                val lastNotificationMsgIdInLocalDB = prefs.userNotificationMsgId
                fetchNotifications(lastNotificationMsgIdInLocalDB)
            }) {
                val prefId = prefs.userNotificationMsgId
                if (prefId.isNotEmpty())
                    fetchNotifications(prefId)
                else
                    loadNotifications()
            }
        disposables.add(d)
    }

    /**
     * Checks avatar ETags, stores the list under the AfoBot id and posts the whole membersCache
     * map, so observers receive every AfoBot's members, not only this AfoBot's.
     */
    fun loadMembers(afoBotDeviceId: String) {
        val d = repo.getAfobotMembers(false, afoBotDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({ dataList ->
                updateMemberEtagsOf(dataList)

                membersCache[afoBotDeviceId] = dataList
                membersByDeviceData.postValue(membersCache)
            }) { e ->
               Timber.e(e)
            }
        disposables.add(d)
    }

    /**
     * Sends the FCM token as regId with device type AFOTALK_ANDROID and passes null for the other
     * two request body fields; success has no further effect.
     */
    fun updateDeviceInfo(deviceId: String, deviceToken: String, fcmToken: String) {
        val deviceInfo = DeviceInfo()
        deviceInfo.regId = fcmToken
        deviceInfo.deviceType = "AFOTALK_ANDROID"

        val d = repo.updateDeviceInfo(deviceId, deviceToken, DeviceInfoReqBody(null, null, deviceInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { e ->
                ApiErrorHandler.onError(activity, e)
            })
        disposables.add(d)
    }

    override fun onCleared() {
        super.onCleared()
        Timber.d("onCleared")
        // Disposes every subscription in disposables; a disposed CompositeDisposable also disposes
        // anything added to it later.
        disposables.dispose()
    }
}
