/*
 * Builds Retrofit service proxies over OkHttp with 30-second connect, write and read timeouts, a
 * Moshi converter that applies NullToEmptyStringAdapter ahead of the Kotlin reflection factory,
 * and an RxJava 2 call adapter so service methods can return Single. The three factory methods
 * differ only in the interceptor: none, or one that adds a bearer Authorization header, an
 * optional device-token header and JSON Content-Type and Accept headers to each request. Every
 * call builds a fresh client and overwrites the shared retrofit field with it.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import app.metadata.ServerOverride
import com.zendavel.afotalk.data.source.remote.NullToEmptyStringAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import java.io.IOException
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class RetrofitClient {
    companion object {
        /**
         * Holds whichever Retrofit was built last; reading it before any create method runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var retrofit: Retrofit

        fun <T> createService(clazz: Class<T>, baseUrl: String?): T {
            val logging = HttpLoggingInterceptor()
            // At level NONE this interceptor logs nothing; raising the level here turns on wire
            // logging for this client.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            val httpClient = OkHttpClient.Builder()
            httpClient.addNetworkInterceptor(logging)
            httpClient.connectTimeout(30, TimeUnit.SECONDS)
            httpClient.writeTimeout(30, TimeUnit.SECONDS)
            httpClient.readTimeout(30, TimeUnit.SECONDS)

            // The !! throws NullPointerException on a null baseUrl before anything is built, and
            // Retrofit requires the URL returned by ServerOverride.url to end in a slash so the
            // relative v1.2 paths resolve under it.
            val built = Retrofit.Builder()
                .baseUrl(ServerOverride.url(baseUrl!!))
                .addConverterFactory(MoshiConverterFactory.create(
                        Moshi.Builder().add(NullToEmptyStringAdapter).add(KotlinJsonAdapterFactory()).build()
                    ))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
            retrofit = built

            // create only returns a proxy; no request is made until a returned Single is
            // subscribed.
            return built.create(clazz)
        }

        fun <T> createServiceWithApiKey(
            clazz: Class<T>,
            baseUrl: String?,
            accessToken: String?,
            deviceToken: String?
        ): T {
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            // The tokens are captured once here, so requests sent with a new access token need a
            // new service from this method.
            val authInterceptor = BearerTokenInterceptor(accessToken, deviceToken)
            val httpClient = OkHttpClient.Builder()
            // As an application interceptor it runs once per call, before the logging network
            // interceptor, which therefore sees the added headers.
            httpClient.addInterceptor(authInterceptor)
            httpClient.addNetworkInterceptor(logging)
            httpClient.connectTimeout(30, TimeUnit.SECONDS)
            httpClient.writeTimeout(30, TimeUnit.SECONDS)
            httpClient.readTimeout(30, TimeUnit.SECONDS)

            val built = Retrofit.Builder()
                .baseUrl(ServerOverride.url(baseUrl!!))
                .addConverterFactory(MoshiConverterFactory.create(
                        Moshi.Builder().add(NullToEmptyStringAdapter).add(KotlinJsonAdapterFactory()).build()
                    ))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
            retrofit = built

            return built.create(clazz)
        }

        /**
         * Same as createServiceWithApiKey except for the interceptor class. Both interceptors set
         * identical headers.
         */
        fun <T> createServiceWithDeviceToken(
            clazz: Class<T>,
            baseUrl: String?,
            accessToken: String?,
            deviceToken: String?
        ): T {
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            // Only the interceptor class differs from createServiceWithApiKey; the rest of the
            // setup is repeated line for line.
            val authInterceptor = DeviceTokenInterceptor(accessToken, deviceToken)
            val httpClient = OkHttpClient.Builder()
            httpClient.addInterceptor(authInterceptor)
            httpClient.addNetworkInterceptor(logging)
            httpClient.connectTimeout(30, TimeUnit.SECONDS)
            httpClient.writeTimeout(30, TimeUnit.SECONDS)
            httpClient.readTimeout(30, TimeUnit.SECONDS)

            val built = Retrofit.Builder()
                .baseUrl(ServerOverride.url(baseUrl!!))
                .addConverterFactory(MoshiConverterFactory.create(
                        Moshi.Builder().add(NullToEmptyStringAdapter).add(KotlinJsonAdapterFactory()).build()
                    ))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
            retrofit = built

            return built.create(clazz)
        }

        /**
         * deviceToken is sent only when non-null, while accessToken is always interpolated, so a
         * null one becomes the literal text null after Bearer.
         */
        private class DeviceTokenInterceptor (
            private val accessToken: String?,
            private val deviceToken: String?
        ) : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain?): Response? {
                val requestBuilder = chain?.request()?.newBuilder()
                // addHeader appends rather than replaces, so an Authorization or Accept header
                // already on the request is kept alongside these.
                requestBuilder?.addHeader("Authorization", "Bearer $accessToken")
                deviceToken?.let { requestBuilder?.addHeader("X-QNAP-DEVICE-TOKEN", it) }
                requestBuilder?.addHeader("Content-Type", "application/json")
                requestBuilder?.addHeader("Accept", "application/json")
                // With a non-null chain this hands the rebuilt request to the next interceptor and
                // returns that response; a null chain yields null.
                return chain?.proceed(requestBuilder?.build())
            }
        }
        private class BearerTokenInterceptor(
            private val accessToken: String?,
            private val deviceToken: String?
        ) : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain?): Response? {
                val requestBuilder =
                    chain?.request()?.newBuilder() // get's the request and creates a new builder
                requestBuilder?.addHeader("Authorization", "Bearer $accessToken")
                deviceToken?.let { requestBuilder?.addHeader("X-QNAP-DEVICE-TOKEN", it) }
                requestBuilder?.addHeader("Content-Type", "application/json")
                requestBuilder?.addHeader("Accept", "application/json")
                // Same header set as DeviceTokenInterceptor, added in the same order, before the
                // request continues down the chain.
                return chain?.proceed(requestBuilder?.build())
            }
        }

    }
}
