/*
 * Moshi maps the JSON record_id and upload_url keys onto two non-null strings.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class BlobRecord(
    @Json(name = "record_id") val recordId: String,
    @Json(name = "upload_url") val uploadUrl: String,
)
