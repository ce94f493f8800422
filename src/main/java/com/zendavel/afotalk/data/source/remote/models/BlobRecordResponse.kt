/*
 * A response envelope whose code and message may be null, while result is a non-null BlobRecord.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class BlobRecordResponse(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "result") val blobRecord: BlobRecord,
)
