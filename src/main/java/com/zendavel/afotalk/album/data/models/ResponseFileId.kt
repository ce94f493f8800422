/*
 * Envelope of an album call whose result carries a single file id.
 */
package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

data class ResponseFileId(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "result") val result: ResultFileId? = null
)
