/*
 * Holds a single nullable name read from the JSON key name.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class ModelInfo(
    @Json(name = "name")
    val name: String?
)
