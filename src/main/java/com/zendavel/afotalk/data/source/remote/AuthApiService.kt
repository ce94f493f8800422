/*
 * Declares the account server's calls as a Retrofit interface returning RxJava Singles and
 * Completables, and builds the client that runs them. Sign-in posts form fields, with the grant
 * type and client fields filled in by defaults. Account calls pass the access token as a query
 * parameter, and the help desk calls take a language, an api key header or a JSON body. create
 * points Retrofit at BASE_URL, or at the address ServerOverride puts in its place. It uses a
 * logging OkHttp client and a Moshi that consults NullToEmptyStringAdapter before the Kotlin
 * reflection adapter.
 */
package com.zendavel.afotalk.data.source.remote

import app.metadata.ServerOverride
import com.zendavel.afotalk.album.data.models.ResponseRefreshToken
import com.zendavel.afotalk.data.source.remote.models.AccountInfoResponse
import com.zendavel.afotalk.data.source.remote.models.ChangePasswordReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.AttachmentReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.AttachmentResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.CountryListResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseReqBody
import com.zendavel.afotalk.data.source.remote.models.feedback.CreateCaseResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.ProductInfoResponse
import com.zendavel.afotalk.data.source.remote.models.feedback.UploadFileResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The account server: signing in (oauth/token), the account, its password and signing out, and
 * the help desk behind the feedback form. A refused call answers 400 with an APIError body.
 */
interface AuthApiService {

    /**
     * Checks the account's password and issues an access and a refresh token.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun signIn(
            @Field("username") username: String,
            @Field("password") password: String,
            @Field("grant_type") grantType: String = "password",
            @Field("client_id") clientId: String = CLIENT_ID,
            @Field("client_secret") clientSecret: String = CLIENT_SECRET
    ): Single<ResponseRefreshToken>

    /**
     * The access token travels in the query, not in a header, here and in the other v1.2/account
     * calls.
     */
    @GET("v1.2/account")
    fun getAccountInfo(@Query("access_token") accessToken: String): Single<AccountInfoResponse>

    /**
     * Revokes the access token and the refresh token issued with it.
     */
    @DELETE("oauth/token")
    fun signOut(@Query("access_token") accessToken: String): Completable

    /**
     * Success carries no body; a refusal reaches onError as an HttpException.
     */
    @PUT("v1.2/account/password")
    fun changePassword(
            @Query("access_token") accessToken: String,
            @Body body: ChangePasswordReqBody
    ): Completable

    /**
     * The help desk's key, as plain text; getModelList takes it.
     */
    @GET("v1.2/helpdesk/aid_key")
    fun getAidKey(): Single<ResponseBody>

    /**
     * The key goes in the X-Api-Key header, so getAidKey's text has to be read first.
     */
    @GET("v1.2/helpdesk/model")
    fun getModelList(@Header("X-Api-Key") apiKey: String): Single<ProductInfoResponse>

    @GET("v1.2/helpdesk/country")
    fun getCountryList(@Query("lang") lang: String): Single<CountryListResponse>

    /**
     * Same reply type as the country list, asked for in the same language.
     */
    @GET("v1.2/helpdesk/timezone")
    fun getTimezone(@Query("lang") lang: String): Single<CountryListResponse>

    @POST("v1.2/helpdesk/case")
    fun feedbackCreateCase(@Body body: CreateCaseReqBody): Single<CreateCaseResponse>

    /**
     * Multipart: the file part carries its own name and content type, and caseId and replyRecordId
     * are encoded into the path.
     */
    @Multipart
    @POST("v1.2/helpdesk/case/{caseId}/reply/{replyRecordId}/file")
    fun uploadAttachedFile(
            @Path("caseId") caseId: String,
            @Path("replyRecordId") replyRecordId: String,
            @Part file: MultipartBody.Part
    ): Single<UploadFileResponse>

    @POST("v1.2/helpdesk/attachment")
    fun feedBackAttachment(@Body body: AttachmentReqBody): Single<AttachmentResponse>

    companion object {
        // Paths resolve beneath this address, so it ends in "/".
        const val BASE_URL = "https://account.api.service.example/"
        const val CLIENT_ID = "afotalk-android"
        const val CLIENT_SECRET = ""

        fun create(): AuthApiService {
            // BASIC logs only the request and response lines, with size and time but no headers or
            // bodies, and each line goes through TimberLogger.
            val logInterceptor = HttpLoggingInterceptor(TimberLogger())
            logInterceptor.level = HttpLoggingInterceptor.Level.BASIC

            val client = OkHttpClient.Builder().apply {
                // As a network interceptor it runs once per network request, so a followed
                // redirect is logged too.
                addNetworkInterceptor(logInterceptor)
                // Connecting, writing and reading each wait at most 30 seconds; a stall ends in a
                // SocketTimeoutException.
                connectTimeout(30L, TimeUnit.SECONDS)
                writeTimeout(30L, TimeUnit.SECONDS)
                readTimeout(30L, TimeUnit.SECONDS)
            }.build()

            // Moshi consults adapters in the order they are added, so NullToEmptyStringAdapter is
            // asked before the reflective Kotlin adapter.
            val moshi = Moshi.Builder()
                    .add(NullToEmptyStringAdapter)
                    .add(KotlinJsonAdapterFactory())
                    .build()

            return Retrofit.Builder()
                    .baseUrl(ServerOverride.url(BASE_URL))
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
                    .create(AuthApiService::class.java)
        }
    }
}
