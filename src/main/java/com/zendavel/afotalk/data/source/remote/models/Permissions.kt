package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * What the signed-in account may do with the device.
 */
data class Permissions(
    @Json(name = "role") val role: String?
)
