/*
 * Moshi fills each field from the matching JSON key; an absent key leaves it null.
 */
package com.zendavel.afotalk.data.remote

import com.squareup.moshi.Json

data class APIError(

    @Json(name = "code")
    val code: Int? = null,

    @Json(name = "message")
    val message: String? = null
)
