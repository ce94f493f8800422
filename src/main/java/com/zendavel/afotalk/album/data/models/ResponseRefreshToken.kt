package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * The tokens an oauth/token call issues; expiresIn is in seconds.
 */
data class ResponseRefreshToken(
    @Json(name = "access_token") val accessToken: String? = null,
    @Json(name = "refresh_token") val refreshToken: String? = null,
    @Json(name = "token_type") val tokenType: String? = null,
    @Json(name = "expires_in") val expiresIn: Long? = null
)
