/*
 * Declares the OAuth token refresh, posting four form-encoded fields to oauth/token and emitting
 * the parsed token response once.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import com.zendavel.afotalk.album.data.models.ResponseRefreshToken

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AfobotAuthService {
    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String
    ): Single<ResponseRefreshToken>
}
