/*
 * Carries a device id, status and role from JSON; all are var, so they can change after parsing.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class LinkedDeviceContent(
    @Json(name = "id") var id: String,
    @Json(name = "status") var status: String,
    @Json(name = "role") var role: String
)
