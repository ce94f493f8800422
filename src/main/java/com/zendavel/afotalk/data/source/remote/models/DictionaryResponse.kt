/*
 * Moshi envelope for a dictionary lookup, where only code and message may be null.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * result is non-null, so parsing fails when the "result" key is missing or null.
 */
data class DictionaryResponse(
    @Json(name = "code")
    val code:Int?,

    @Json(name = "message")
    val message:String?,

    @Json(name = "result")
    val result:DictionaryObject,
)
