package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * An album of a device; used and quota are in bytes.
 */
data class ResultAlbum(
    @Json(name = "album_id") val albumId: String? = null,
    @Json(name = "device_id") val deviceId: String? = null,
    @Json(name = "used") val used: Long? = null,
    @Json(name = "quota") val quota: Long? = null
)
