/*
 * Maps the device_id, device_code and token JSON keys, with token read into deviceToken.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class DeviceBindInfo(
    @Json(name = "device_id")
    var deviceId: String,
    @Json(name = "device_code")
    var deviceCode: String,
    @Json(name = "token")
    var deviceToken: String
)
