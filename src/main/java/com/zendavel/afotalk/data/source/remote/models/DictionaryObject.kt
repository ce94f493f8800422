/*
 * Moshi model that maps the "afocode" key to deviceCode and also holds the device token.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * Both fields are non-null, so a JSON payload without either key fails to parse.
 */
data class DictionaryObject(
    @Json(name = "afocode")
    var deviceCode: String,
    @Json(name = "device_token")
    var deviceToken: String,
)
