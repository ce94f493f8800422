package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * The albums found, each with its quota and the space it uses.
 */
data class ResponseAlbums(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "result") val result: List<ResultAlbum>? = null
)
