/*
 * The album id inside ResponseAlbumId; a missing key leaves it null.
 */
package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

data class ResultAlbumId(
    @Json(name = "album_id") val albumId: String? = null
)
