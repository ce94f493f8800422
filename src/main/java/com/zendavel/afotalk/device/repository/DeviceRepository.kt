/*
 * Routes device, membership, notification, account and feedback requests to either the remote API
 * source or the local chat store. It returns RxJava Single and Completable values and never
 * subscribes to them itself, so nothing runs until a caller subscribes. Methods taking isONet
 * choose the branch when they are called: true goes to the remote source and false to the local
 * one. leaveAfobot, logout and unbindAfobot chain one source after the other with andThen, and the
 * second step is built only after the first completes without error. One shared instance is kept
 * in the companion object and handed out by getInstance.
 */
package com.zendavel.afotalk.device.repository

import android.content.Context
import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.zendavel.afotalk.data.source.local.ChatLocalDataSource
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.ApiDataSource
import com.zendavel.afotalk.data.source.remote.models.AccountInfoResponse
import com.zendavel.afotalk.data.source.remote.models.BlobRecordData
import com.zendavel.afotalk.data.source.remote.models.BlobRecordResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceBindResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoReqBody
import com.zendavel.afotalk.data.source.remote.models.DeviceNetworkResponse
import com.zendavel.afotalk.data.source.remote.models.DictionaryResponse
import com.zendavel.afotalk.data.source.remote.models.RequestLinkedDeviceResponse
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResponse
import com.zendavel.afotalk.data.source.remote.models.SupportInfoResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.AttachmentReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.AttachmentResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.ProductInfoResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.QcpDataObject
import com.zendavel.afotalk.data.source.remote.models.feedback.UploadFileResponse
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.CompletableSource
import io.reactivex.Single
import okhttp3.ResponseBody
import java.io.File
import java.util.concurrent.Callable

/**
 * Holds the remote and local sources for the lifetime of the instance; the context parameter is
 * not kept as a field. Most methods forward their arguments unchanged to a single call on one
 * source.
 */
class DeviceRepository(
    context: Context,
    private val remote: ApiDataSource,
    private val local: ChatLocalDataSource
) {

    /**
     * With isONet true, afobotDeviceToken must be non-null, or the !! throws NullPointerException
     * while the call is being set up rather than through the returned Single. The type filter sent
     * is the literal "AFOBOT,NAS". With isONet false the token is ignored and the stored summaries
     * are returned.
     */
    fun getAfotalkLinkedAfobots(
        isONet: Boolean,
        afobotDeviceToken: String? = null
    ): Single<List<AfobotDeviceInfo>> {
        return if (isONet) {
            remote.searchLinkedDeviceInfo(afobotDeviceToken!!,"AFOBOT,NAS")
        } else {
            local.getContactSummaries()
        }
    }

    /**
     * Callers get the raw OkHttp ResponseBody with no parsing here, and whoever consumes it is
     * responsible for reading or closing it.
     */
    fun getAidKey(): Single<ResponseBody> {
        return remote.getAidKey()
    }

    /**
     * The quota comes from remote.searchAlbums, queried by the afobot device id.
     */
    fun getAlbumQuota(afoBotDeviceId: String): Single<ResponseAlbums> {
        return remote.searchAlbums(afoBotDeviceId)
    }

    fun getCountry(lang: String): Single<List<QcpDataObject>> {
        return remote.getCountryList(lang)
    }

    /**
     * Looks a device up by its code; getDeviceInfoById below does the same by device id.
     */
    fun getDeviceInfo(deviceCode: String): Single<SearchDeviceResponse> {
        return remote.getDeviceInfo(deviceCode)
    }

    fun getDeviceInfoById(deviceId: String): Single<SearchDeviceResponse> {
        return remote.getDeviceInfoById(deviceId)
    }

    fun getDeviceNetwork(deviceId: String): Single<DeviceNetworkResponse> {
        return remote.getDeviceNetwork(deviceId)
    }

    /**
     * Reads only the local store; no server request is made.
     */
    fun getLocalMember(deviceId: String): Single<AfotalkDeviceInfo> {
        return local.getContactByDevice(deviceId)
    }

    fun getModelList(token: String): Single<ProductInfoResponse> {
        return remote.getModelList(token)
    }

    /**
     * A single NotificationInfo is read from local.getCurrentChatContact; there is no remote
     * fallback.
     */
    fun getNewestNotification(): Single<NotificationInfo> {
        return local.getCurrentChatContact()
    }

    /**
     * When isONet is true, both ids are passed to the server exactly as given, nulls included.
     * When it is false they are ignored and the whole local list is returned.
     */
    fun getNotifications(
        isONet: Boolean,
        messageId: String? = null,
        sessionlogId: String? = null
    ): Single<List<NotificationInfo>> {
        return if (isONet) {
            remote.getNotifications(messageId,sessionlogId)
        } else {
            local.getChatContacts()
        }
    }

    fun getSupportInfo(): Single<List<SupportInfoResponse>> {
        return remote.getSupportInfo()
    }

    fun getTimezone(lang: String): Single<List<QcpDataObject>> {
        return remote.getTimezone(lang)
    }

    /**
     * The value is the Long that local.getLatestId returns for this device; nothing is fetched
     * remotely.
     */
    fun getUnreadNotificationCount(deviceId: String): Single<Long> {
        return local.getLatestId(deviceId)
    }

    fun joinAfobot(
        afobotDeviceId: String,
        afotalkDeviceId: String,
        afotalkDeviceToken: String
    ): Single<RequestLinkedDeviceResponse> {
        return remote.joinAfobot(
            afobotDeviceId, afotalkDeviceId,
            afotalkDeviceToken
        )
    }

    fun leaveAfobot(
        afobotDeviveId: String,
        afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Completable.defer means deleteLocalMembers is called only after the remote delete
        // completes. If the remote call errors, the local contacts for the afobot are left in
        // place.
        return remote.deleteLinkedDevice(
            afobotDeviveId,
            afobotDeviceToken,
            afotalkDeviceId
        ).andThen(Completable.defer(Callable<CompletableSource> { deleteLocalMembers(afobotDeviveId) }))
    }

    fun rejectJoinAfobot(
        afobotDeviceId: String,
        afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Only the server is told of the rejection; no local record changes.
        return remote.rejectLinkedDevice(
            afobotDeviceId,
            afobotDeviceToken,
            afotalkDeviceId
        )
    }

    fun rejectAdminTransfer(
        afobotDeviceId: String,
        afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Makes the same rejectLinkedDevice call, with the same arguments, as rejectJoinAfobot
        // above.
        return remote.rejectLinkedDevice(
            afobotDeviceId,
            afobotDeviceToken,
            afotalkDeviceId
        )
    }

    fun bindDevice(
        regId: String,
        afocode: String,
        displayName: String
    ): Single<DeviceBindResponse> {
        // Forwards to remote.reuseAfocode with regId, afocode and displayName in that order.
        return remote.reuseAfocode(
            regId, afocode,
            displayName
        )
    }

    fun logout(accessToken: String): Completable {
        // Local contacts are cleared first, and signout is deferred until the clear succeeds. A
        // failed clear therefore skips signout, while a failed signout still leaves the local data
        // cleared.
        return local.clearContacts().andThen(Completable.defer(Callable<CompletableSource> { remote.signout(accessToken) }))
    }

    fun transferAfobot(
        afocode: String,
        afobotDeviveId: String,
        afobotDeviceToken: String
    ): Completable {
        // Forwards to remote.reuseDevice with afocode first, then the afobot id and token.
        return remote.reuseDevice(
            afocode, afobotDeviveId,
            afobotDeviceToken
        )
    }

    /**
     * Begins with the remote unbind call. Local contacts for the afobot are removed when the
     * anonymous object's subscribe method is invoked, and its observer hears when that is done.
     */
    fun unbindAfobot(afobotDeviceId: String, afobotDeviceToken: String): Completable {
        // If the remote unbind errors, the anonymous source is never subscribed, so no local
        // contacts are removed.
        return remote.unbindDevice(afobotDeviceId, afobotDeviceToken)
            .andThen(object : CompletableSource {
                override fun subscribe(observer: CompletableObserver) {
                    local.removeContactsByAfobot(afobotDeviceId).subscribe(observer)
                }
            })
    }

    /**
     * The etag is stored through updateContactStatus, keyed by deviceId. updateMemberEtag passes the
     * same pair to removePairing.
     */
    fun updateDeviceInfoEtag(deviceId: String, etag: String): Completable {
        return local.updateContactStatus(deviceId, etag)
    }

    fun updateMemberEtag(deviceId: String, etag: String): Completable {
        return local.removePairing(deviceId, etag)
    }

    fun acceptJoinAfobot(
        afobotDeviceId: String,
        afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Server-side only; members stored locally are not updated here.
        return remote.acceptLinkedDevice(
            afobotDeviceId,
            afobotDeviceToken, afotalkDeviceId
        )
    }

    fun updateLocalDevice(
        deviceId: String,
        deviceToken: String,
        displayName: String,
        avatarGlobal: String,
        avatarCn: String
    ): Completable {
        // All five values go to local.insertContactRecord in the order received; nothing is sent
        // to the server.
        return local.insertContactRecord(
            deviceId, deviceToken,
            displayName, avatarGlobal, avatarCn
        )
    }

    fun acceptAdminTransfer(
        afobotDeviceId: String,
        afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Makes the same remote call, with the same argument order, as acceptJoinAfobot.
        return remote.acceptLinkedDevice(
            afobotDeviceId, afobotDeviceToken,
            afotalkDeviceId
        )
    }

    fun updateAvatar(
        deviceId: String,
        deviceToken: String,
        imageFile: File
    ): Completable {
        // The file is handed to the remote source as is, with no size or type checks here.
        return remote.updateAvatar(deviceId, deviceToken, imageFile)
    }

    fun updateDeviceInfo(
        deviceId: String, deviceToken: String,
        deviceInfo: DeviceInfoReqBody
    ): Completable {
        return remote.updataDeviceInfo(deviceId, deviceToken, deviceInfo)

    }

    /**
     * Both arguments go to local.setOnlineStatus; the server is not contacted.
     */
    fun updateNotification(isMessageOk: Boolean, messageId: String): Completable {
        return local.setOnlineStatus(isMessageOk, messageId)
    }

    fun uploadAttachedFile(
        caseId: String,
        replyRecordId: String,
        file: java.io.File
    ): Single<UploadFileResponse> {
        return remote.uploadAttachedFile(caseId, replyRecordId, file)
    }

    /**
     * The list replaces nothing itself: how duplicates or existing rows are handled is up to
     * local.saveContacts.
     */
    fun saveMembers(afobotMembers: List<AfotalkDeviceInfo>): Completable {
        return local.saveContacts(afobotMembers)
    }

    fun addAfotalkLinkedAfobots(afobotDevices: List<AfobotDeviceInfo>): Completable {
        return local.saveContactSummaries(afobotDevices)
    }

    fun addMemberToAfobot(
        afobotDeviceId: String, afobotDeviceToken: String,
        afotalkDeviceId: String
    ): Completable {
        // Remote only; call saveMembers afterwards if the local member list must reflect the
        // change.
        return remote.addMemberToAfobot(afobotDeviceId, afobotDeviceToken, afotalkDeviceId)
    }

    fun saveNotifications(notificationInfos: List<NotificationInfo>): Completable {
        return local.saveChatContacts(notificationInfos)
    }

    fun changeAdmin(
        afobotDeviceId: String,
        afobotDeviceToken: String,
        newAdminDeviceId: String,
    ): Single<RequestLinkedDeviceResponse>{
        // The Single carries the server's RequestLinkedDeviceResponse; local admin data is not
        // touched.
        return remote.changeAdmin(afobotDeviceId,afobotDeviceToken,newAdminDeviceId)
    }

    fun createAfocode(
        regId: String,
        displayName: String
    ): Single<DeviceBindResponse> {
        return remote.createAfocode(regId, displayName)
    }

    fun createBlobRecord(data: BlobRecordData): Single<BlobRecordResponse> {
        return remote.createBlobRecord(data)
    }

    /**
     * Removes local contacts by afobot id only and makes no remote call.
     * leaveAfobot runs this after its remote delete is set up.
     */
    fun deleteLocalMembers(afobotDeviveId: String): Completable {
        return local.removeContactsByAfobot(afobotDeviveId)
    }

    fun deleteAvatar(
        deviceId: String,
        deviceToken: String
    ): Completable {
        return remote.deleteAvatar(deviceId, deviceToken)
    }

    fun unbindDevice(
        deviceId: String,
        accessToken: String
    ): Completable {
        return remote.unbindDevice(deviceId, accessToken)
    }

    fun deleteLinkedDeviceOrLocal(
        isONet: Boolean,
        afobotDeviveId: String,
        afobotDeviceToken: String,
        deviceId: String
    ): Completable {
        return if (isONet) {
            // Only this branch uses afobotDeviceToken.
            remote.deleteLinkedDevice(afobotDeviveId, afobotDeviceToken, deviceId)
        } else {
            // Offline, local.insertPairing gets the afobot id and member id, not a removal call.
            local.insertPairing(afobotDeviveId, deviceId)
        }
    }

    fun deleteNotification(messageId: String): Completable {
        return local.removeNotification(messageId)
    }

    fun dictionary(itemId: String): Single<DictionaryResponse> {
        return remote.dictionary(itemId)
    }

    fun feedBackAttachment(attachmentReqBody: AttachmentReqBody): Single<AttachmentResponse> {
        return remote.feedBackAttachment(attachmentReqBody)
    }

    fun feedbackCreateCase(createCaseReqBody: CreateCaseReqBody): Single<CreateCaseResponse> {
        return remote.feedbackCreateCase(createCaseReqBody)
    }

    fun getAccountInfo(): Single<AccountInfoResponse> {
        return remote.getAccountInfo()
    }

    fun getAfoTalkAccount(): Single<List<AfotalkDeviceInfo>> {
        return remote.getAfoTalkAccount()
    }

    fun getAfobotAdminInfo(deviceId: String): Single<AfotalkDeviceInfo> {
        return local.getContact(deviceId)
    }

    fun getAfobotDeviceInfo(deviceId: String): Single<AfobotDeviceInfo> {
        return local.getContactSummary(deviceId)
    }

    fun getAfobotMembers(
        isONet: Boolean,
        afobotDeviveId: String
    ): Single<List<AfotalkDeviceInfo>> {
        return if (isONet) {
            // Online reads the server's linked devices; offline reads the list stored for the same
            // afobot id.
            remote.getLinkedDevice(afobotDeviveId)
        } else {
            local.getContactList(afobotDeviveId)
        }
    }


    /**
     * The same search by device code as getDeviceInfo.
     */
    fun searchDevice(deviceCode: String): Single<SearchDeviceResponse> {
        return remote.getDeviceInfo(deviceCode)
    }

    /**
     * The same as deleteLinkedDeviceOrLocal: removes a member on the server when isONet, else from
     * the members stored for the afobot.
     */
    fun deleteMember(
        isONet: Boolean,
        afobotDeviveId: String,
        afobotDeviceToken: String,
        deviceId: String
    ): Completable {
        return deleteLinkedDeviceOrLocal(isONet, afobotDeviveId, afobotDeviceToken, deviceId)
    }

    /**
     * Removes the stored afobot and its members; no remote call.
     */
    fun deleteAfobotAndMembers(afobotDeviceId: String): Completable {
        return local.removeContact(afobotDeviceId)
    }

    //***********************Companion object******************************************************
    companion object Factory {
        /**
         * Cached repository. Once set it is never cleared, so arguments passed to later
         * getInstance calls are ignored.
         */
        private var instance: DeviceRepository? = null

        // Returns the shared repository, creating it on first use.
        fun getInstance(
            context: Context,
            remoteDataSource: ApiDataSource,
            localDataSource: ChatLocalDataSource
        ): DeviceRepository {
            // Copying the property into a local lets the null check smart-cast it, since a mutable
            // property cannot be smart-cast.
            var repository = instance
            if (repository == null) {
                repository = DeviceRepository(context, remoteDataSource, localDataSource)
                instance = repository
            }
            return repository
        }
    }

}
