package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * The envelope of an album call that returns no data.
 */
data class BaseResponse(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null
)
