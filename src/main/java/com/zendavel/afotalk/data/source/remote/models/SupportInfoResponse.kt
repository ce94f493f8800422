/*
 * Carries support details as afocode and description strings, each defaulting to empty.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter has Moshi codegen build this class's adapter.
 */
@JsonClass(generateAdapter = true)
data class SupportInfoResponse(
    @Json(name = "afocode") val afocode: String = "",
    @Json(name = "description") val description: String = ""
)
