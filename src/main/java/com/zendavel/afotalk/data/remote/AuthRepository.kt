/*
 * Exposes one token-refresh request through a Retrofit service held in the companion object and
 * shared by every instance. init must be called first, because until then authService is null and
 * refreshAccessToken throws a NullPointerException.
 */
package com.zendavel.afotalk.data.remote

import com.zendavel.afotalk.album.data.models.ResponseRefreshToken
import com.zendavel.afotalk.album.data.network.retrofit.AfobotAuthService
import com.zendavel.afotalk.album.data.network.retrofit.RetrofitClient

import io.reactivex.Single

class AuthRepository {

    fun refreshAccessToken(
        grantType: String,
        clientId: String,
        clientSecret: String,
        refreshToken: String
    ): Single<ResponseRefreshToken> {
        return authService!!.refreshToken(grantType, clientId, clientSecret, refreshToken)
    }

    companion object {
        private var authService: AfobotAuthService? = null
        private val instance: AuthRepository = AuthRepository()
        private var baseUrl: String? = null

        fun getInstance(): AuthRepository {
            return instance
        }

        /**
         * Builds the service from the base URL alone, with no key or token, and calling it again
         * replaces that service.
         */
        fun init(baseUrl: String?) {
            this.baseUrl = baseUrl

            authService = RetrofitClient.createService(
                AfobotAuthService::class.java, this.baseUrl
            )
        }
    }
}
