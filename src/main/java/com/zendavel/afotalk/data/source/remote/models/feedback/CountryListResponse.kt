/*
 * Moshi maps the result and message strings and a response array of QcpDataObject items into this
 * response body.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class CountryListResponse(
        @Json(name = "result")
        var result: String,
        @Json(name = "message")
        var message: String,
        @Json(name = "response")
        var response: List<QcpDataObject>

)
