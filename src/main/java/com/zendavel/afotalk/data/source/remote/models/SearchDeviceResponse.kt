/*
 * Wraps a device search reply: a nullable code and message, plus results that may contain null
 * entries.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * result defaults to an empty list.
 */
data class SearchDeviceResponse(
    @Json(name = "code")
    val code: Int?,
    @Json(name = "message")
    val message: String?,
    @Json(name = "result")
    val result: List<SearchDeviceResult?> = listOf()
)
