/*
 * Defines the remote operations the data layer offers, as RxJava types: Single for calls that
 * yield one decoded value, and Completable for calls whose only outcome is success or error. The
 * methods cover account and support info, device binding and lookup, notifications, avatars,
 * linking afotalk and afobot devices, feedback cases, dictionary lookups and blob records. Some
 * operations take an access token as an argument and others take none.
 */
package com.zendavel.afotalk.data.source.remote

import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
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
import com.zendavel.afotalk.device.repository.NotificationInfo
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import java.io.File

interface ApiDataSource {
    fun signout(token: String): Completable
    fun getAccountInfo(): Single<AccountInfoResponse>
    fun getSupportInfo(): Single<List<SupportInfoResponse>>

    fun createAfocode(token: String, afocode: String): Single<DeviceBindResponse>

    fun reuseAfocode(token: String, afocode: String, deviceId: String): Single<DeviceBindResponse>

    /**
     * Two overloads share this name. This one takes a token and a device id, and the next takes
     * only a device code, so a call with a single String picks the device-code lookup.
     */
    fun getDeviceInfo(token: String, deviceId: String): Single<SearchDeviceResponse>

    fun getDeviceInfo(deviceCode: String): Single<SearchDeviceResponse>

    fun getDeviceNetwork(token: String): Single<DeviceNetworkResponse>

    fun searchAlbums(token: String): Single<ResponseAlbums>

    /**
     * Unlike getDeviceInfo, the id here is nullable, so an implementation has to decide what a
     * null id produces.
     */
    fun getDeviceInfoById(deviceId: String?): Single<SearchDeviceResponse>

    /**
     * reuseDevice and every call below that takes two device ids list afotalkDeviceId before
     * afobotDeviceId. Both are plain Strings, so swapped arguments still compile.
     */
    fun reuseDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable
    /**
     * Both the token and the device id may be null here, whereas deleteNotification requires both.
     */
    fun getNotifications(accessToken: String?, deviceId: String?): Single<List<NotificationInfo>>
    fun deleteNotification(accessToken: String, deviceId: String): Completable
    fun updataDeviceInfo(token: String, deviceId: String, DeviceInfoReqBody: DeviceInfoReqBody): Completable
    fun unbindDevice(accessToken: String, deviceId: String): Completable
    fun updateAvatar(token: String, deviceId: String, imgFile: File): Completable
    fun deleteAvatar(token: String, deviceId: String): Completable
    fun getAfoTalkAccount(): Single<List<AfotalkDeviceInfo>>
    fun joinAfobot(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Single<RequestLinkedDeviceResponse>


    /**
     * Unlike the other linking calls, this one takes a device type rather than a device id, and it
     * returns a list.
     */
    fun searchLinkedDeviceInfo(accessToken: String, deviceType: String): Single<List<AfobotDeviceInfo>>

    fun acceptLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable
    fun rejectLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable
    fun feedBackAttachment(body: AttachmentReqBody): Single<AttachmentResponse>
    /**
     * The image is passed as a local File together with the given id, so building the upload body
     * is left to the implementation.
     */
    fun uploadAttachedFile(token: String, id: String, inputImage: File): Single<UploadFileResponse>
    fun feedbackCreateCase(body: CreateCaseReqBody): Single<CreateCaseResponse>
    fun getModelList(token: String): Single<ProductInfoResponse>
    fun getCountryList(token: String): Single<List<QcpDataObject>>
    fun getTimezone(token: String): Single<List<QcpDataObject>>
    /**
     * Returns the raw OkHttp ResponseBody, which is not decoded into a model. The subscriber reads
     * it and must close it to release the connection.
     */
    fun getAidKey(): Single<ResponseBody>
    fun changeAdmin(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Single<RequestLinkedDeviceResponse>
    /**
     * Takes no token, unlike deleteLinkedDevice and the other linking calls beside it.
     */
    fun getLinkedDevice(afobotDeviceId: String): Single<List<AfotalkDeviceInfo>>
    fun deleteLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable
    fun addMemberToAfobot(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable


    fun dictionary(itemId: String): Single<DictionaryResponse>

    /**
     * Only the record data is a parameter. No token or collection id is passed here.
     */
    fun createBlobRecord(data: BlobRecordData): Single<BlobRecordResponse>
}
