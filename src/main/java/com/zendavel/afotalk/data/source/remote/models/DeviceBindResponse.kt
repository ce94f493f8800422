/*
 * An envelope with a nullable code and message, whose result key is mapped onto a DeviceBindInfo.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class DeviceBindResponse(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "result") val bindInfo: DeviceBindInfo,
)
