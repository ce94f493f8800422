/*
 * Moshi-mapped device description: IDs, app and firmware versions, model, display name, locale and
 * registration fields.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Every property is a nullable String, so a JSON null for any key still maps, and each can be null
 * when this object is built in code.
 */
data class AfoTalkDeviceInfo(@Json(name = "app_id") val appId: String?,
                             @Json(name = "app_version") val appVersion: String?,
                             @Json(name = "device_type") val deviceType: String?,
                             @Json(name = "display_name") val displayName: String?,
                             @Json(name = "firmware_type") val firmwareType: String?,
                             @Json(name = "firmware_version") val firmwareVersion: String?,
                             @Json(name = "locale") val locale: String?,
                             @Json(name = "model_name") val modelName: String?,
                             @Json(name = "reg_id") val regId: String?,
                             @Json(name = "reg_id_status") val regIdStatus: String?)
