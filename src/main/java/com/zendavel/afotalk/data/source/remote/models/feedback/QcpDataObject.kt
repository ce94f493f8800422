/*
 * Moshi-mapped pair of a VALUE string and an API_KEY string.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class QcpDataObject(
    @Json(name = "VALUE") var value: String,
    @Json(name = "API_KEY") var apiKey: String
)
