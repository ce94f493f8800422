package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * The link request as the server stored it: its role tells a join from a new admin.
 */
data class RequestLinkedDeviceResponse(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "result") val result: LinkedDeviceContent
)
