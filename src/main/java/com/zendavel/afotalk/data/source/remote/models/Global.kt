/*
 * Holds three image strings read from the JSON keys icon, medium and small; each defaults to an
 * empty string when not supplied.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Global(
    @Json(name = "icon")
    val icon: String = "",
    @Json(name = "medium")
    val medium: String = "",
    @Json(name = "small")
    val small: String = ""
)
