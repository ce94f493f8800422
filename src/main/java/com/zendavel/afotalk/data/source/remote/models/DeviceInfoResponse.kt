/*
 * Holds a reply's numeric code, message and list of DeviceInfoResult entries, all nullable.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class DeviceInfoResponse(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "result") val result: List<DeviceInfoResult>?,
)
