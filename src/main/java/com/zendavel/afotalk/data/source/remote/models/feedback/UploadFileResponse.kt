/*
 * Moshi model for an upload reply carrying result, message and url strings.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class UploadFileResponse(
    @Json(name = "result") var result: String,
    @Json(name = "message") var message: String,
    @Json(name = "url") var url: String
)
