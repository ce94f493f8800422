package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * Body of a new album: who may see it.
 */
data class AccessControlMode(
    @Json(name = "access_control_mode") val accessControlMode: String? = null
)
