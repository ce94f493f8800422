/*
 * Declares the Retrofit endpoints for device lookup and binding, notifications, avatars,
 * afotalk–afobot linking, dictionary entries and blob records, and builds a client for them.
 * create wires an OkHttp client with RefreshTokenIntercepter as an application interceptor and a
 * body-level logger writing through TimberLogger as a network interceptor. It adds a Moshi
 * converter and an RxJava 2 call adapter, then returns the proxy. Each method returns a cold
 * Single or Completable, which sends its request only when subscribed and by default runs on the
 * subscribing thread. Every endpoint except the two notification ones takes a caller-built header
 * map, while those two send the token as a query value.
 */
package com.zendavel.afotalk.data.source.remote

import android.content.Context
import app.metadata.ServerOverride
import com.zendavel.afotalk.data.source.remote.models.AfocodeReqBody
import com.zendavel.afotalk.data.source.remote.models.BlobRecordData
import com.zendavel.afotalk.data.source.remote.models.BlobRecordResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceBindResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoReqBody
import com.zendavel.afotalk.data.source.remote.models.DeviceInfoResponse
import com.zendavel.afotalk.data.source.remote.models.DeviceNetworkResponse
import com.zendavel.afotalk.data.source.remote.models.DictionaryResponse
import com.zendavel.afotalk.data.source.remote.models.LinkedDeviceResponse
import com.zendavel.afotalk.data.source.remote.models.NotificationResponse
import com.zendavel.afotalk.data.source.remote.models.RequestLinkedDeviceResponse
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Null query values are left out of the URL. Passing only deviceCode = "A1" requests
     * device/search?device_code=A1, while supplying several filters sends them together.
     */
    @GET("device/search")
    fun searchDeviceInfo(
            @HeaderMap headers: Map<String, String>,
            @Query("device_code") deviceCode: String? = null,
            @Query("device_id") deviceId: String? = null,
            @Query("device_type") deviceType: String? = null,
    ): Single<SearchDeviceResponse>


    /**
     * A non-encoded path value is percent-escaped, so a slash inside deviceId becomes %2F rather
     * than a new path segment.
     */
    @GET("device/{deviceId}/network")
    fun getDeviceNetwork(
            @HeaderMap headers: Map<String, String>,
            @Path("deviceId") deviceId: String
    ): Single<DeviceNetworkResponse>

    @POST("device")
    fun deviceBindAfoCode(
            @HeaderMap headers: Map<String, String>,
            @Body body: AfocodeReqBody
    ): Single<DeviceBindResponse>

    /**
     * A raw RequestBody bypasses the Moshi converter, so the caller chooses both the body bytes
     * and the content type.
     */
    @POST("device/{deviceId}/reuse")
    fun reuseDevice(
            @HeaderMap headers: Map<String, String>,
            @Body body: RequestBody,
            @Path("deviceId") deviceId: String
    ): Completable

    /**
     * limit has no default and must be given. since and until are left out of the query when they
     * are null.
     */
    @GET("messaging/device_message")
    fun getNotifications(
            @Query("access_token") accessToken: String,
            @Query("device_id") deviceId: String,
            @Query("data.event") event: String,
            @Query("limit") limit: Int,
            @Query("since") since: String? = null,
            @Query("until") until: String? = null
    ): Single<NotificationResponse>

    /**
     * With since and until null, only access_token and device_id go into the query.
     */
    @DELETE("messaging/device_message")
    fun deleteNotification(
            @Query("access_token") accessToken: String,
            @Query("device_id") deviceId: String,
            @Query("since") since: String? = null,
            @Query("until") until: String? = null
    ): Completable

    @DELETE("device/{deviceId}")
    fun unbindDevice(
            @HeaderMap headers: Map<String, String>,
            @Path("deviceId") deviceId: String,
    ): Completable

    @PUT("device/{deviceId}")
    fun updateDeviceInfo(
            @HeaderMap headers: Map<String, String>,
            @Body body: DeviceInfoReqBody,
            @Path("deviceId") deviceId: String,
    ): Completable

    @Multipart
    @POST("device/{deviceId}/avatar")
    fun updateAvatar(
            @HeaderMap headers: Map<String, String>,
            @Path("deviceId") deviceId: String,
            @Part image: MultipartBody.Part
    ): Completable

    @DELETE("device/{deviceId}/avatar")
    fun deleteAvatar(
            @HeaderMap headers: Map<String, String>,
            @Path("deviceId") deviceId: String,
    ): Completable

    /**
     * Here deviceType is a required query value, unlike the optional one in searchDeviceInfo.
     */
    @GET("device")
    fun getAfoTalkAccount(
            @HeaderMap headers: Map<String, String>,
            @Query("device_type") deviceType: String
    ): Single<DeviceInfoResponse>

    /**
     * Uses the same device/search path as searchDeviceInfo but filters by linked_device_id. A null
     * deviceType is omitted from the query.
     */
    @GET("device/search")
    fun searchLinkedDeviceInfo(
            @HeaderMap headers: Map<String, String>,
            @Query("linked_device_id") linkedDeviceId: String,
            @Query("device_type") deviceType: String? = null,
    ): Single<SearchDeviceResponse>

    @POST("device/{afobotDeviceId}/request_linked_device")
    fun requestLinkedDevice(
            @HeaderMap headers: Map<String, String>,
            @Body body: RequestBody,
            @Path("afobotDeviceId") afobotDeviceId: String
    ): Single<RequestLinkedDeviceResponse>

    /**
     * Here the Kotlin arguments put afobotDeviceId before afotalkDeviceId, which is the reverse of
     * the ApiDataSource signatures. Both are Strings, so a swap compiles silently.
     */
    @PUT("device/{afobotDeviceId}/request_linked_device/{afotalkDeviceId}")
    fun acceptLinkedDevice(
            @HeaderMap headers: Map<String, String>,
            @Body body: RequestBody,
            @Path("afobotDeviceId") afobotDeviceId: String,
            @Path("afotalkDeviceId") afotalkDeviceId: String
    ): Completable

    @DELETE("device/{afobotDeviceId}/request_linked_device/{afotalkDeviceId}")
    fun rejectLinkedDevice(
            @HeaderMap headers: Map<String, String>,
            @Path("afobotDeviceId") afobotDeviceId: String,
            @Path("afotalkDeviceId") afotalkDeviceId: String
    ): Completable

    @POST("device/{afobotDeviceId}/linked_device")
    fun addMemberToAfobot(
            @HeaderMap headers: Map<String, String>,
            @Body body: RequestBody,
            @Path("afobotDeviceId") afobotDeviceId: String
    ): Completable

    /**
     * Kotlin callers that omit limit send limit=200.
     */
    @GET("device/{afobotDeviceId}/linked_device")
    fun getLinkedDevices(
            @HeaderMap headers: Map<String, String>,
            @Path("afobotDeviceId") afobotDeviceId: String,
            @Query("limit") limit: Int = 200
    ): Single<LinkedDeviceResponse>

    @DELETE("device/{afobotDeviceId}/linked_device/{afotalkDeviceId}")
    fun deleteLinkedDevice(
            @HeaderMap headers: Map<String, String>,
            @Path("afobotDeviceId") afobotDeviceId: String,
            @Path("afotalkDeviceId") afotalkDeviceId: String): Completable

    @GET("dictionary/{itemId}")
    fun dictionary(
            @HeaderMap headers: Map<String, String>,
            @Path("itemId") itemId: String
    ): Single<DictionaryResponse>


    /**
     * encoded = true inserts collectionId into the path as given, so a/b yields blob/a/b/record,
     * and any percent-escaping becomes the caller's job.
     */
    @POST("blob/{collectionId}/record")
    fun createBlobRecord(
            @HeaderMap headers: Map<String, String>,
            @Path("collectionId", encoded = true) collectionId: String,
            @Body data: BlobRecordData
    ): Single<BlobRecordResponse>

    companion object {
        private const val BASE_URL = "https://core2.api.service.example/v1.2/"
        private const val API_VERSION = "v1.2/"

        private const val CONNECT_TIME_OUT = 30L
        private const val WRITE_TIME_OUT = 30L
        private const val READ_TIME_OUT = 30L

        fun create(context: Context): ApiService {

            val logInterceptor = HttpLoggingInterceptor(TimberLogger())
            // Level BODY logs the request and response lines, headers and full bodies through
            // TimberLogger.
            logInterceptor.level = HttpLoggingInterceptor.Level.BODY

            val client = OkHttpClient.Builder().apply {
                // As a network interceptor, the logger runs after the application interceptors. It
                // therefore records the request as sent, including any changes
                // RefreshTokenIntercepter makes, and sees each retry or redirect separately.
                addNetworkInterceptor(logInterceptor)
                addInterceptor(RefreshTokenIntercepter(context))

                // Each phase is limited to 30 seconds, and a call that exceeds a limit fails its
                // Single or Completable with an IOException.
                connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
            }.build()

            // Adapter order matters here as in AlbumApiService, so NullToEmptyStringAdapter is
            // tried before the reflective Kotlin factory.
            val moshi = Moshi.Builder()
                    .add(NullToEmptyStringAdapter)
                    .add(KotlinJsonAdapterFactory())
                    .build()

            // ServerOverride.url's result must end in a slash for Retrofit to accept it. The
            // endpoint paths have no leading slash, so they extend the base path instead of
            // replacing it.
            val retrofit = Retrofit.Builder()
                    .baseUrl(ServerOverride.url(BASE_URL))
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()

            return retrofit.create(ApiService::class.java)
        }
    }
}
