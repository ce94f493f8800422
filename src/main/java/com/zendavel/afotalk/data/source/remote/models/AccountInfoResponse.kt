/*
 * Moshi-mapped envelope that pairs a numeric code and message with an account result.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class AccountInfoResponse(@Json(name = "code") val code: Int,
                               @Json(name = "message") val message: String,
                               @Json(name = "result") val result: account)
