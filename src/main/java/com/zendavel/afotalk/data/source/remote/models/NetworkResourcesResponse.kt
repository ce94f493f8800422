package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

/**
 * The ways a device can be reached; a "tunnel" entry means it is online.
 */
data class NetworkResourcesResponse(
    @Json(name = "resources") val resources: List<NetworkResource?>?
)
