package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * One page of device messages, oldest first; each entry's data says what happened to which device.
 */
data class NotificationResponse(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "result") val result: List<Result> = listOf()
)
