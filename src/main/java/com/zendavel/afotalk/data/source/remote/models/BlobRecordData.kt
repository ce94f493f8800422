/*
 * Wraps an RtcEventLogMetadata so that Moshi serializes it under the JSON key data.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.zendavel.videocall.data.RtcEventLogMetadata
import com.squareup.moshi.Json

data class BlobRecordData(
    @Json(name = "data") var rtcEventLogMetadata: RtcEventLogMetadata,
)
