/*
 * A flat holder for six string fields read from the JSON keys device_code, device_id,
 * display_name, event, target_device_id and target_display_name, each defaulting to an empty
 * string when absent.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Data(
    @Json(name = "device_code")
    val deviceCode: String = "",
    @Json(name = "device_id")
    val deviceId: String = "",
    @Json(name = "display_name")
    val displayName: String = "",
    @Json(name = "event")
    val event: String = "",
    @Json(name = "target_device_id")
    val targetDeviceId: String = "",
    @Json(name = "target_display_name")
    val targetDisplayName: String = ""
)
