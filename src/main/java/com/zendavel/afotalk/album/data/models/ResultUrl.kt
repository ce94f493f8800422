/*
 * Holds one optional url string read from a JSON "url" field.
 */
package com.zendavel.afotalk.album.data.models

import com.squareup.moshi.Json

data class ResultUrl(
    @Json(name = "url") val url: String? = null
){

}
