/*
 * Holds nullable facebook and google flags read from same-named JSON keys.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class SocialSignin(
    @Json(name = "facebook")
    val facebook: Boolean?,
    @Json(name = "google")
    val google: Boolean?
)
