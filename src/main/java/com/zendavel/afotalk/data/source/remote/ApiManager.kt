/*
 * Holds one process-wide ApiManager that builds and caches the app's Retrofit services, so every
 * caller shares the same clients. getInstance creates the manager on first use, and each service
 * is built only when its accessor is first called. clear drops the shared instance, so the next
 * getInstance builds a new manager with new services.
 */
package com.zendavel.afotalk.data.source.remote

import android.content.Context
import com.zendavel.afocs.backend.SupportService

class ApiManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: ApiManager? = null

        @JvmStatic
        fun getInstance(context: Context): ApiManager {
            // The volatile read skips the lock once an instance is set, and the second check
            // inside the lock stops two threads from both constructing one. Storing the
            // application context avoids retaining an Activity.
            return instance ?: synchronized(ApiManager::class.java) {
                instance ?: ApiManager(context.applicationContext).also { instance = it }
            }
        }

        fun clear() {
            instance = null
        }
    }

    /**
     * by lazy is synchronized by default, so concurrent first calls to api() still build a single
     * ApiService.
     */
    private val apiService: ApiService by lazy {
        ApiService.create(context)
    }

    private val authApiService: AuthApiService by lazy {
        AuthApiService.create()
    }
    private val supportService: SupportService by lazy {
        SupportService.create()
    }

    private val albumApiService: AlbumApiService by lazy {
        AlbumApiService.create(context)
    }

    fun api(): ApiService {
        return apiService
    }

    fun authApi(): AuthApiService {
        return authApiService
    }

    fun supportApi(): SupportService {
        return supportService
    }

    fun albumApi(): AlbumApiService {
        return albumApiService
    }


}
