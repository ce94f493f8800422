package com.zendavel.afocs.backend

import app.metadata.ServerOverride
import com.zendavel.afotalk.data.source.remote.models.SupportInfoResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Definition for the support info API
 */
interface SupportService {
    /**
     * Method that performs a GET request to the given endpoint
     *
     * @return a reactive source that will emit the parsed response from the api
     */
    @GET("{endpoint}")
    fun getInfo(@Path("endpoint") endpoint: String): Single<List<SupportInfoResponse>>

    /**
     * Factory used to create new instances of [SupportService]
     */
    companion object SupportServiceFactory {
        /**
         * Creates a new [SupportService] instance the uses Moshi for the JSON serialisation/deserialisation and uses RxJava
         * as the [retrofit2.CallAdapter.Factory] for the retrofit service
         *
         * @return an instance of the SupportService
         */
        fun create(): SupportService {
            // The interceptor is still added to the client, but with level NONE it logs nothing.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }

            val client = OkHttpClient.Builder().apply {
                addInterceptor(loggingInterceptor)
                connectTimeout(30, TimeUnit.SECONDS)
                writeTimeout(30, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
            }.build()

            // KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection,
            // so it must be added before build().
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

            // The base URL ends in a slash so that the relative endpoint resolves beneath cs/.
            // Retrofit URL-encodes @Path values, so a slash inside the endpoint is sent encoded.
            return Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .baseUrl(ServerOverride.url("https://static.vendor.example/api/v1/cs/"))
                .build()
                .create(SupportService::class.java)
        }
    }
}
