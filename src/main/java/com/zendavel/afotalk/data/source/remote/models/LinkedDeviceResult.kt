/*
 * Describes one linked device in a response's result list; every property is non-null with no
 * default, so each JSON key must be present.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class LinkedDeviceResult(
    @Json(name = "avatars") val avatars: Avatars,
    @Json(name = "created_at") val createdAt: String,
    @Json(name = "device_code") val deviceCode: String,
    @Json(name = "device_type") val deviceType: String,
    @Json(name = "model_name") val modelName: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "id") val id: String,
    @Json(name = "role") val role: String,
    @Json(name = "status") val status: String,
    @Json(name = "updated_at") val updatedAt: String
)
