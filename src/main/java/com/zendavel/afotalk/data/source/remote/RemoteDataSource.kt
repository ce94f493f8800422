/*
 * Turns each call of the repository's data source into one request on the main, auth, album or
 * support service and hands back that service's Single or Completable. List responses are mapped
 * into the local AfotalkDeviceInfo, AfobotDeviceInfo and NotificationInfo models. Headers come
 * from headers(), which reads the stored access token when the call is built. Small JSON bodies
 * come from json(), and files go up as multipart parts. The class keeps no state besides the
 * application context, so its calls need no order, and a call that uses the stored token picks up
 * whatever token is stored when it is made.
 */
package com.zendavel.afotalk.data.source.remote

import android.content.Context
import android.os.Build
import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo
import com.zendavel.afotalk.data.source.remote.models.AccountInfoResponse
import com.zendavel.afotalk.data.source.remote.models.AfocodeReqBody
import com.zendavel.afotalk.data.source.remote.models.BlobRecordData
import com.zendavel.afotalk.data.source.remote.models.BlobRecordResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceBindResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceInfo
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
import com.zendavel.afotalk.utils.AppPreferences
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The cloud side of DeviceRepository. Every call carries the signed-in account's access token;
 * calls made for a device also carry that device's token. The services come from ApiManager at
 * call time, so ApiManager.clear() takes effect on the next call.
 */
class RemoteDataSource(context: Context) : ApiDataSource {
    /**
     * The application context, not the one passed in, is kept, so a long-lived source holds no
     * activity.
     */
    private val appContext = context.applicationContext
    /**
     * A getter, so each read goes back to AppPreferences.getOrCreate and nothing read from it is
     * cached in this class.
     */
    private val prefs: AppPreferences get() = AppPreferences.getOrCreate(appContext)
    private val api: ApiService get() = ApiManager.getInstance(appContext).api()
    private val authApi: AuthApiService get() = ApiManager.getInstance(appContext).authApi()

    /**
     * Authorization is always sent, as Bearer plus the stored access token, even when that token
     * is empty. X-QNAP-DEVICE-TOKEN is added only for a non-empty argument, and its value is
     * whatever the caller passes: getDeviceInfo passes its token, while the member and avatar
     * calls pass a device id. For example headers() or headers("") gives one entry and
     * headers("d1") gives two.
     */
    private fun headers(deviceToken: String? = null): Map<String, String> {
        val headers = hashMapOf("Authorization" to "Bearer ${prefs.qcloudAccessToken}")
        if (!deviceToken.isNullOrEmpty()) {
            headers["X-QNAP-DEVICE-TOKEN"] = deviceToken
        }
        return headers
    }

    /**
     * Builds a flat JSON object of string values and sends it as application/json. For example
     * json("device_id" to "d1", "role" to "member") sends {"device_id":"d1","role":"member"} with
     * the keys in any order, and a key given twice keeps its last value.
     */
    private fun json(vararg fields: Pair<String, String>): RequestBody =
            RequestBody.create(MediaType.parse("application/json"), JSONObject(mapOf(*fields)).toString())

    /**
     * This phone as an AfoTalk device: regId is its push token.
     */
    private fun phoneInfo(regId: String, displayName: String) = DeviceInfo(
            appId = appContext.packageName,
            deviceType = "AFOTALK",
            displayName = displayName,
            locale = Locale.getDefault().toString(),
            modelName = Build.MODEL,
            regId = regId)

    /**
     * Signs out the token passed in, which need not be the stored one.
     */
    override fun signout(token: String): Completable = authApi.signOut(token)

    /**
     * The stored access token goes as a service argument here, not through headers().
     */
    override fun getAccountInfo(): Single<AccountInfoResponse> = authApi.getAccountInfo(prefs.qcloudAccessToken)

    /**
     * Asks the support service for a fixed file and sends no token.
     */
    override fun getSupportInfo(): Single<List<SupportInfoResponse>> =
            ApiManager.getInstance(appContext).supportApi().getInfo(SUPPORT_ENDPOINT)

    /**
     * A new identity: the false flag and null code ask for one, regId is token, and the afocode
     * argument is only used as the phone's displayName.
     */
    override fun createAfocode(token: String, afocode: String): Single<DeviceBindResponse> =
            api.deviceBindAfoCode(headers(), AfocodeReqBody(false, null, phoneInfo(token, afocode)))

    /**
     * Binds this phone to an AfoTalk identity the account already has, by its AfoCode.
     */
    override fun reuseAfocode(token: String, afocode: String, deviceId: String): Single<DeviceBindResponse> =
            api.deviceBindAfoCode(headers(), AfocodeReqBody(true, afocode, phoneInfo(token, deviceId)))

    /**
     * Looks the device up by id and sends token as its device token; the overload below looks it
     * up by code with no device token.
     */
    override fun getDeviceInfo(token: String, deviceId: String): Single<SearchDeviceResponse> =
            api.searchDeviceInfo(headers(token), deviceId = deviceId)

    /**
     * Only the account header is sent; deviceCode is the sole search key.
     */
    override fun getDeviceInfo(deviceCode: String): Single<SearchDeviceResponse> =
            api.searchDeviceInfo(headers(), deviceCode = deviceCode)

    /**
     * token goes to the service as an argument, not as a header.
     */
    override fun getDeviceNetwork(token: String): Single<DeviceNetworkResponse> =
            api.getDeviceNetwork(headers(), token)

    /**
     * Albums come from a separate album service, with the account header and token as argument.
     */
    override fun searchAlbums(token: String): Single<ResponseAlbums> =
            ApiManager.getInstance(appContext).albumApi().searchAlbums(headers(), token)

    /**
     * The same lookup by id with no device token, and the id may be null.
     */
    override fun getDeviceInfoById(deviceId: String?): Single<SearchDeviceResponse> =
            api.searchDeviceInfo(headers(), deviceId = deviceId)

    /**
     * Moves the afobot's identity, with its members, to the robot that has the given AfoCode.
     */
    override fun reuseDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable =
            api.reuseDevice(headers(afobotDeviceId), json("device_code" to accessToken), afotalkDeviceId)

    /**
     * The messages to this phone's AfoTalk device, oldest first, 30 a page, from the message after
     * accessToken (a message id) when it is given.
     */
    override fun getNotifications(accessToken: String?, deviceId: String?): Single<List<NotificationInfo>> =
            api.getNotifications(prefs.qcloudAccessToken, prefs.userDeviceId, NOTIFICATION_EVENTS, 30,
                    accessToken?.ifEmpty { null }, deviceId?.ifEmpty { null })
                    .map { response ->
                        response.result.map {
                            // Each entry is flattened from its nested data object. toTargetIds
                            // becomes one comma-joined string, so ["a", "b"] gives "a,b" and an
                            // empty list gives "". An empty start id or device id is sent as null,
                            // so "" and null ask for the same thing.
                            NotificationInfo(
                                    createdAt = it.createdAt,
                                    toTargetIds = it.toTargetIds.joinToString(","),
                                    message = it.message,
                                    messageId = it.messageId,
                                    fromId = it.fromId,
                                    deviceCode = it.data.deviceCode,
                                    displayName = it.data.displayName,
                                    targetDisplayName = it.data.targetDisplayName,
                                    targetDeviceId = it.data.targetDeviceId,
                                    deviceId = it.data.deviceId,
                                    event = it.data.event)
                        }
                    }

    /**
     * Both strings go to the service as they are, with no headers map.
     */
    override fun deleteNotification(accessToken: String, deviceId: String): Completable =
            api.deleteNotification(accessToken, deviceId)

    /**
     * deviceId fills the device-token header and the body goes unchanged.
     */
    override fun updataDeviceInfo(token: String, deviceId: String, DeviceInfoReqBody: DeviceInfoReqBody): Completable =
            api.updateDeviceInfo(headers(deviceId), DeviceInfoReqBody, token)

    /**
     * deviceId fills the device-token header; accessToken goes as the service argument.
     */
    override fun unbindDevice(accessToken: String, deviceId: String): Completable =
            api.unbindDevice(headers(deviceId), accessToken)

    /**
     * The file goes as the multipart part image under its own file name, always labelled
     * image/jpeg whatever it holds. OkHttp reads the file when the request body is written, so a
     * missing file fails the call then, not here.
     */
    override fun updateAvatar(token: String, deviceId: String, imgFile: File): Completable =
            api.updateAvatar(headers(deviceId), token, MultipartBody.Part.createFormData("image", imgFile.name,
                    RequestBody.create(MediaType.parse("image/jpeg"), imgFile)))

    override fun deleteAvatar(token: String, deviceId: String): Completable =
            api.deleteAvatar(headers(deviceId), token)

    /**
     * The AfoTalk identities of the signed-in account.
     */
    override fun getAfoTalkAccount(): Single<List<AfotalkDeviceInfo>> =
            api.getAfoTalkAccount(headers(), "AFOTALK").map { response ->
                response.result.orEmpty().map {
                    // A null result becomes an empty list and every missing field an empty string.
                    // status is always ok, the name falls back from info.displayName to deviceName
                    // to "", and only the medium avatar of each region is kept.
                    AfotalkDeviceInfo(
                            status = "ok",
                            createdAt = it.createdAt ?: "",
                            updatedAt = it.updatedAt ?: "",
                            displayName = it.info?.displayName ?: it.deviceName ?: "",
                            deviceId = it.deviceId ?: "",
                            deviceCode = it.deviceCode ?: "",
                            avatarGlobal = it.avatars?.global?.medium ?: "",
                            avatarCn = it.avatars?.cn?.medium ?: "",
                            deviceType = it.info?.deviceType ?: "",
                            modelName = it.info?.modelName ?: "",
                            token = it.token ?: "")
                }
            }

    /**
     * Asks to join the afobot; the first device to join becomes its admin at once.
     */
    override fun joinAfobot(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Single<RequestLinkedDeviceResponse> =
            api.requestLinkedDevice(headers(afobotDeviceId), json("device_id" to afotalkDeviceId, "role" to "member"), accessToken)

    /**
     * The devices linked to the AfoTalk device accessToken (its id), of the given types.
     */
    override fun searchLinkedDeviceInfo(accessToken: String, deviceType: String): Single<List<AfobotDeviceInfo>> =
            api.searchLinkedDeviceInfo(headers(), accessToken, deviceType).map { response ->
                response.result.filterNotNull().map {
                    // Null entries are dropped before mapping. token becomes deviceToken, missing
                    // strings become "" and a missing public flag becomes false.
                    AfobotDeviceInfo(
                            deviceCode = it.deviceCode ?: "",
                            accessControlMode = it.accessControlMode ?: "",
                            deviceName = it.deviceName ?: "",
                            deviceToken = it.token ?: "",
                            deviceId = it.deviceId ?: "",
                            avatarGlobal = it.avatars.global?.medium ?: "",
                            avatarCn = it.avatars.cn?.medium ?: "",
                            displayName = it.info?.displayName ?: it.deviceName ?: "",
                            deviceType = it.info?.deviceType ?: "",
                            modelName = it.info?.modelName ?: "",
                            locale = it.info?.locale ?: "",
                            public = it.info?.public ?: false)
                }
            }

    /**
     * Accepts the pending request of the AfoTalk device deviceId (to join, or to become admin).
     */
    override fun acceptLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable =
            api.acceptLinkedDevice(headers(afotalkDeviceId), json("status" to "ok"), accessToken, afobotDeviceId)

    /**
     * Sends no body; afotalkDeviceId fills the device-token header, as in accept, delete and add
     * member.
     */
    override fun rejectLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable =
            api.rejectLinkedDevice(headers(afotalkDeviceId), accessToken, afobotDeviceId)

    /**
     * The feedback calls go to the auth service with no headers map.
     */
    override fun feedBackAttachment(body: AttachmentReqBody): Single<AttachmentResponse> = authApi.feedBackAttachment(body)

    /**
     * Sent as the multipart part file, labelled application/octet-stream, under the file's own
     * name.
     */
    override fun uploadAttachedFile(token: String, id: String, inputImage: File): Single<UploadFileResponse> =
            authApi.uploadAttachedFile(token, id, MultipartBody.Part.createFormData("file", inputImage.name,
                    RequestBody.create(MediaType.parse("application/octet-stream"), inputImage)))

    override fun feedbackCreateCase(body: CreateCaseReqBody): Single<CreateCaseResponse> = authApi.feedbackCreateCase(body)

    override fun getModelList(token: String): Single<ProductInfoResponse> = authApi.getModelList(token)

    /**
     * Only the response list inside the wrapper is passed on; the timezone call below does the
     * same.
     */
    override fun getCountryList(token: String): Single<List<QcpDataObject>> = authApi.getCountryList(token).map { it.response }

    override fun getTimezone(token: String): Single<List<QcpDataObject>> = authApi.getTimezone(token).map { it.response }

    /**
     * The raw body is passed on unread; as with any OkHttp ResponseBody, whoever reads it must
     * close it.
     */
    override fun getAidKey(): Single<ResponseBody> = authApi.getAidKey()

    /**
     * Asks the AfoTalk device afobotDeviceId to become the afobot's admin.
     */
    override fun changeAdmin(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Single<RequestLinkedDeviceResponse> =
            api.requestLinkedDevice(headers(afotalkDeviceId), json("device_id" to afobotDeviceId, "role" to "admin"), accessToken)

    /**
     * The members of the afobot, as stored for it.
     */
    override fun getLinkedDevice(afobotDeviceId: String): Single<List<AfotalkDeviceInfo>> =
            api.getLinkedDevices(headers(), afobotDeviceId).map { response ->
                response.result.map {
                    // afobotDeviceId is stamped on each member and id becomes deviceId. The other
                    // fields are copied as they are, and only a missing medium avatar falls back
                    // to "".
                    AfotalkDeviceInfo(
                            afobotDeviceId = afobotDeviceId,
                            status = it.status,
                            createdAt = it.createdAt,
                            updatedAt = it.updatedAt,
                            displayName = it.displayName,
                            role = it.role,
                            deviceId = it.id,
                            deviceCode = it.deviceCode,
                            avatarGlobal = it.avatars.global?.medium ?: "",
                            avatarCn = it.avatars.cn?.medium ?: "",
                            deviceType = it.deviceType,
                            modelName = it.modelName)
                }
            }

    /**
     * afotalkDeviceId fills the device-token header, with accessToken and afobotDeviceId as
     * service arguments.
     */
    override fun deleteLinkedDevice(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable =
            api.deleteLinkedDevice(headers(afotalkDeviceId), accessToken, afobotDeviceId)

    /**
     * afobotDeviceId goes in the body as device_id and afotalkDeviceId fills the device-token
     * header.
     */
    override fun addMemberToAfobot(accessToken: String, afotalkDeviceId: String, afobotDeviceId: String): Completable =
            api.addMemberToAfobot(headers(afotalkDeviceId), json("device_id" to afobotDeviceId), accessToken)

    /**
     * What a scanned AfoCode item stands for: the robot's AfoCode and device token.
     */
    override fun dictionary(itemId: String): Single<DictionaryResponse> = api.dictionary(headers(), itemId)

    /**
     * The device-token header comes from the stored userDeviceToken, so it is left out while that
     * is empty, and every record goes to the one collection below.
     */
    override fun createBlobRecord(data: BlobRecordData): Single<BlobRecordResponse> =
            api.createBlobRecord(headers(prefs.userDeviceToken), BLOB_COLLECTION, data)

    companion object {
        // The device messages the notification list shows.
        private const val NOTIFICATION_EVENTS = "link_normal_request,link_normal_confirm,link_normal_reject," +
                "link_normal_add,link_normal_delete,link_normal_leave,link_admin_confirm,change_admin_request," +
                "change_admin_confirm,change_admin_reject,change_admin_assign,unbind_device"
        // The file getSupportInfo fetches.
        private const val SUPPORT_ENDPOINT = "afotalk_support.json"
        // The collection every blob record is created in.
        private const val BLOB_COLLECTION = "rtc_event_log"
    }
}
