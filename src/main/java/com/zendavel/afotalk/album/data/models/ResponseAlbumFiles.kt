package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * One page of an album's files.
 */
data class ResponseAlbumFiles(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "result") val result: List<ResultFile>? = null
)
