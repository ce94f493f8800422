/*
 * Declares the Retrofit contract for the album search call and builds a client for it. create
 * assembles an OkHttp client holding RefreshTokenIntercepter and a logging interceptor, then a
 * Moshi instance and a Retrofit instance whose base address comes from ServerOverride.url, and
 * returns the generated proxy. Each subscription to the returned Single sends a fresh GET.
 */
package com.zendavel.afotalk.data.source.remote

import android.content.Context
import app.metadata.ServerOverride
import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

interface AlbumApiService {
    @GET("album/search")
    fun searchAlbums(
            @HeaderMap headers: Map<String, String>,
            @Query("device_id") deviceId: String
    ): Single<ResponseAlbums>

    companion object {
        private const val BASE_URL = "https://album.api.service.example/v1.2/"
        private const val API_VERSION = "v1.2/"

        private const val CONNECT_TIME_OUT = 30L
        private const val WRITE_TIME_OUT = 30L
        private const val READ_TIME_OUT = 30L

        fun create(context: Context): AlbumApiService {

            val logInterceptor = HttpLoggingInterceptor()
            // At level NONE the logging interceptor passes every request through and writes
            // nothing.
            logInterceptor.level = HttpLoggingInterceptor.Level.NONE

            val client = OkHttpClient.Builder().apply {
                // Application interceptors run in the order added, so RefreshTokenIntercepter sees
                // each request before the logging interceptor does.
                addInterceptor(RefreshTokenIntercepter(context))
                addInterceptor(logInterceptor)

                connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
            }.build()

            // Moshi consults adapters in the order they are added, so NullToEmptyStringAdapter is
            // tried before the reflective Kotlin factory.
            val moshi = Moshi.Builder()
                    .add(NullToEmptyStringAdapter)
                    .add(KotlinJsonAdapterFactory())
                    .build()

            // Retrofit rejects a base URL that does not end in a slash, and relative paths such as
            // album/search resolve against it.
            val retrofit = Retrofit.Builder()
                    .baseUrl(ServerOverride.url(BASE_URL))
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()

            return retrofit.create(AlbumApiService::class.java)
        }
    }
}
