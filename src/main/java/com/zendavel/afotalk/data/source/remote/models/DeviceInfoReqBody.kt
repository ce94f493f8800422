/*
 * Groups an access control mode, a device name and a nested DeviceInfo under snake_case JSON keys
 * for Moshi.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class DeviceInfoReqBody(
    @Json(name = "access_control_mode") var accessControlMode: String?  = null,
    @Json(name = "device_name") var deviceName: String?  = null,
    @Json(name = "info") var info: DeviceInfo?  = null
)
