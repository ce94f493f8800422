/*
 * The file id inside ResponseFileId; a missing key leaves it null.
 */
package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

data class ResultFileId(
    @Json(name = "file_id") val fileId: String? = null
)
