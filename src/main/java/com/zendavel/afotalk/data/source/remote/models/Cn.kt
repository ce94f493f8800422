/*
 * Holds three strings from the icon, medium and small JSON keys, each defaulting to empty.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Cn(
    @Json(name = "icon")
    val icon: String = "",
    @Json(name = "medium")
    val medium: String = "",
    @Json(name = "small")
    val small: String = ""
)
