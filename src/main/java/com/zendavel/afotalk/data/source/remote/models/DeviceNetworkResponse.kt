/*
 * Moshi envelope for a response that carries network resources: a status code, a message and a
 * NetworkResourcesResponse result, all nullable.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class DeviceNetworkResponse(
    @Json(name ="code")
    val code:Int?,

    @Json(name ="message")
    val message:String?,

    @Json(name ="result")
    val result:NetworkResourcesResponse?
)
