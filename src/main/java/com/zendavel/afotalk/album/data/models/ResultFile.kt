package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

/**
 * A file of an album as the server lists it; size is in bytes.
 */
data class ResultFile(
    @Json(name = "file_id") val fileId: String? = null,
    @Json(name = "album_id") val albumId: String? = null,
    @Json(name = "device_id") val deviceId: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    @Json(name = "thumbnail_url") val thumbnailUrl: String? = null,
    @Json(name = "file_url") val fileUrl: String? = null,
    @Json(name = "size") val size: Long? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null
)
