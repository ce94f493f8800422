/*
 * Wraps a response code and message around a list of LinkedDeviceResult entries taken from the
 * JSON key result.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class LinkedDeviceResponse(
    @Json(name = "code") val code: Int,
    @Json(name = "message") val message: String,
    @Json(name = "result") val result: List<LinkedDeviceResult>
)
