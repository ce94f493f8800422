/*
 * Moshi maps five JSON keys onto nullable properties, so a timezone entry with missing keys still
 * parses, leaving those properties null.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Timezone(
    @Json(name = "listName")
    val listName: String?,
    @Json(name = "listValue")
    val listValue: Int?,
    @Json(name = "offset")
    val offset: Int?,
    @Json(name = "tzName")
    val tzName: String?,
    @Json(name = "tzPath")
    val tzPath: String?
)
