/*
 * Carries a device's descriptive settings from JSON, with every property nullable so that missing
 * keys leave null.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Info(
    @Json(name = "device_type")
    val deviceType: String?,
    @Json(name = "display_name")
    val displayName: String?,
    @Json(name = "locale")
    val locale: String?,
    @Json(name = "model_name")
    val modelName: String?,
    @Json(name = "notification_type")
    val notificationType: String?,
    @Json(name = "public")
    val `public`: Boolean?
)
