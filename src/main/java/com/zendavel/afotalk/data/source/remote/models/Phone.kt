/*
 * Holds a phone number read from JSON key number, possibly null.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Phone(
    @Json(name = "number") val number: String?
)
